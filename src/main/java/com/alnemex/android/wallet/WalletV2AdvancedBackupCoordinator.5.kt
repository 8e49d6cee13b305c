package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityBackupOwnerEntity
import com.alnemex.android.wallet.identity.WalletIdentityBackupSnapshot
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupExportCoordinator
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupExportRequest
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialNativeJson
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID

internal class WalletV2AdvancedBackupCoordinator(
) {
    /**
     * Builds the identity snapshot after replacing the owners of every root in mergedByRoot with
     * the contacts from those backups.
     */
    private fun mergedIdentityPostimage(
        currentGlobal: WalletIdentityBackupSnapshot,
        mergedByRoot: Map<String, WalletV2AdvancedBackup>,
    ): WalletIdentityBackupSnapshot {
        val localRoots = mergedByRoot.keys
        // Owner rows of roots that are not replaced by the merged backups.
        val retainedOwners = currentGlobal.owners.filterNot { owner -> owner.walletRootId in localRoots }
        val remoteOwners = mergedByRoot.values
            .flatMap { backup ->
                backup.identityContinuity.contacts.map { contact ->
                    WalletIdentityBackupOwnerEntity(
                        stableContactId = contact.stableContactId,
                        walletRootId = backup.walletRootId,
                        network = backup.network,
                    )
                }
            }
        val mergedOwnerRows = (
            retainedOwners +
                remoteOwners
        )
            .distinctBy { owner -> owner.walletRootId to owner.stableContactId }
            .sortedWith(
                compareBy<WalletIdentityBackupOwnerEntity> { it.walletRootId }
                    .thenBy { it.stableContactId },
            )
        // Retained roots are rebuilt as continuity candidates from the current snapshot so they
        // take part in the per-network merge.
        val reassignmentContinuities = retainedOwners
            .groupBy { owner -> owner.walletRootId }
            .map { (walletRootId, ownerRows) ->
                toBackup(
                    currentGlobal = currentGlobal,
                    walletRootId = walletRootId,
                    network = ownerRows.map { it.network }.toSet().single(),
                    includedContactIds = ownerRows.mapTo(linkedSetOf()) { it.stableContactId },
                )
            }
        // Continuity candidates are merged separately per network.
        val mergedContinuities = (reassignmentContinuities + mergedByRoot.values.map { it.identityContinuity })
            .groupBy { it.network }
            .values
            .map { candidates -> WalletV2AdvancedBackupMerge.mergeIdentityContinuityCandidates(candidates) }
        // Contacts, history, bindings and checkpoints are kept only if some owner row still names
        // their contact id.
        val includedContactIds = mergedOwnerRows.mapTo(linkedSetOf()) { it.stableContactId }
        return normalizedIdentity(
            WalletIdentityBackupSnapshot(
                contacts = mergedContinuities
                    .flatMap { it.contacts }
                    .filter { it.stableContactId in includedContactIds },
                history = mergedContinuities
                    .flatMap { it.history }
                    .filter { it.stableContactId in includedContactIds },
                chatBindings = mergedContinuities
                    .flatMap { it.chatBindings }
                    .filter { it.stableContactId in includedContactIds },
                deliveryCheckpoints = mergedContinuities
                    .flatMap { it.deliveryCheckpoints }
                    .filter { it.stableContactId in includedContactIds },
                owners = mergedOwnerRows,
            ),
        )
    }

    private suspend fun collectProgrammable(
        stores: AdvancedStores,
        walletRootId: String,
        network: String,
        exportedAtMillis: Long,
        reconcileScheduledWork: Boolean,
    ): WalletV2ProgrammableProtectionBackup {
        val snapshot = stores.material.snapshot(walletRootId)
        if (snapshot != null) {
            val coordinator = ProgrammableBackupExportCoordinator(
                materialSource = stores.material.programmableExportMaterialSource(),
                scheduledSource = stores.programmableExportScheduledSource(
                    reconcileBeforeExport = reconcileScheduledWork,
                ),
                vaultSource = stores.programmableExportVaultSource(),
                inactivitySource = stores.programmableExportInactivitySource(),
            )
            val exported = coordinator.export(
                ProgrammableBackupExportRequest(
                    operationId = UUID.randomUUID().toString().lowercase(Locale.US),
                    walletRootId = walletRootId,
                    unlockEpoch = exportedAtMillis,
                    exportCutoffEpoch = exportedAtMillis,
                    inactivityResolvedEpoch = Math.addExact(exportedAtMillis, 1L),
                ),
            )
            val servicePublicKey = ProgrammableBackupMaterialNativeJson
                .decode(exported.canonicalBundle)
                .backupId
            return WalletV2ProgrammableProtectionBackup(
                1,
                walletRootId,
                network = if (exported.material.network.wireValue == "testnet-10") "testnet" else "mainnet",
                bundles = listOf(
                    WalletV2ProgrammableProtectionBundleBackup(
                        backupId = servicePublicKey,
                        createdAtEpochSeconds = exportedAtMillis,
                        bundleJson = String(exported.canonicalBundle, StandardCharsets.UTF_8),
                    ),
                ),
            )
        }
        // With no material snapshot, leftover programmable state in the scheduled, vault or
        // inactivity store fails with IllegalArgumentException instead of producing an empty
        // backup.
        require(stores.scheduled.programmableBackupStates(walletRootId).isEmpty())
        require(stores.vault.programmableBackupStates(walletRootId).isEmpty())
        require(stores.inactivity.programmableBackupStates(walletRootId).isEmpty())
        return WalletV2ProgrammableProtectionBackup(
            1,
            walletRootId,
            network = network,
            bundles = emptyList(),
        )
    }

}
