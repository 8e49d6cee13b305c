package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityBackupOwnerEntity
import com.alnemex.android.wallet.identity.WalletIdentityContactEntity

// This file shows part of the class WalletV2AdvancedBackupCoordinator. This part gathers the
// identity, programmable, ledger and valuation backups for each scope and assembles them into
// one collected result. Members used here and declared elsewhere in the class:
//   private fun canonicalScopes(raw: List<WalletV2AdvancedBackupScope>): List<WalletV2AdvancedBackupScope>
//   private suspend fun assignIdentityRoots(snapshot: WalletIdentityBackupSnapshot, scopes: List<WalletV2AdvancedBackupScope>): Map<String, Set<String>>
//   private suspend fun collectProgrammable(stores: AdvancedStores, walletRootId: String, network: String, exportedAtMillis: Long, reconcileScheduledWork: Boolean): WalletV2ProgrammableProtectionBackup
//   private suspend fun verifyKnsRecoveryStoresEmpty()
class WalletV2AdvancedBackupCoordinator {

    private suspend fun collect(
        rawScopes: List<WalletV2AdvancedBackupScope>,
        exportedAtMillis: Long,
        stores: AdvancedStores,
        persistOwnersAfterCollection: Boolean
    ): CollectedAdvanced {
        // A zero or negative export time throws before any store is read.
        require(exportedAtMillis > 0L)
        val scopes = canonicalScopes(rawScopes)
        // This check comes first because every root below gets an empty KNS section.
        verifyKnsRecoveryStoresEmpty()
        val rawContinuity = stores.identity.backupSnapshotAllowingUnowned()
        val ownerAssignments = assignIdentityRoots(rawContinuity, scopes)
        val contactsById = rawContinuity.contacts.associateBy(
            WalletIdentityContactEntity::stableContactId
        )
        val autoAssigned = ownerAssignments.flatMap { (contactId, walletRootIds) ->
            val contact = requireNotNull(contactsById[contactId])
            walletRootIds.map { walletRootId ->
                WalletIdentityBackupOwnerEntity(
                    stableContactId = contactId,
                    walletRootId = walletRootId,
                    network = contact.network
                )
            }
        }
        val continuity = normalizedIdentity(
            rawContinuity.copy(
                owners = (rawContinuity.owners + autoAssigned)
                    .distinctBy { owner -> owner.walletRootId to owner.stableContactId }
            )
        )
        val programmableByRoot = scopes.associate { scope ->
            scope.root.walletRootId to collectProgrammable(
                stores = stores,
                walletRootId = scope.root.walletRootId,
                network = scope.root.network,
                exportedAtMillis = exportedAtMillis,
                reconcileScheduledWork = persistOwnersAfterCollection
            )
        }
        val advancedByRoot = scopes.associate { scope ->
            val walletRootId = scope.root.walletRootId
            val network = scope.root.network
            val ledgerBackup = stores.ledger.backupSnapshot(walletRootId)
                .toBackup(network)
            val valuationBackup = stores.valuation.backupSnapshot(walletRootId)
                .toBackup(network)
            // A contact assigned to several roots appears in each of those roots' backups.
            val stableIds = ownerAssignments.filterValues { walletRootId in it }.keys
            val continuityBackup = continuity.toBackup(
                walletRootId = walletRootId,
                network = network,
                stableContactIds = stableIds
            )
            val programmableBackup = programmableByRoot.getValue(walletRootId)
            // The KNS recovery stores were verified empty, so each root carries an empty section.
            val knsBackup = WalletV2KnsRecoveryBackup(1, walletRootId, network, emptyList(), emptyList())
            walletRootId to WalletV2AdvancedBackupCodec.validated(
                WalletV2AdvancedBackup(
                    1,
                    walletRootId,
                    network,
                    ledgerBackup,
                    valuationBackup,
                    continuityBackup,
                    programmableBackup,
                    knsBackup
                )
            )
        }
        // Without persistence, the added owners exist only in the returned result and the store is
        // left unchanged.
        val persisted = if (persistOwnersAfterCollection) {
            // The stored result must equal the normalized snapshot already written into each
            // root's backup. Otherwise the backups would describe owners the store does not hold.
            stores.identity.assignBackupOwners(autoAssigned).also { snapshot ->
                require(snapshot == continuity)
            }
        } else {
            continuity
        }
        return CollectedAdvanced(
            advancedByRoot = advancedByRoot,
            continuity = persisted,
            rawContinuity = rawContinuity
        )
    }
}
