/*
 * Runs the locked part of a plain-snapshot restore. It may first clear wallet-scoped local data,
 * then merges the backup's table rows into the database, checking them against combined tombstones
 * and newer local state. After that it repairs derived SQL, checks the direct-invite protected
 * state, commits wallet and profile data, and records a verified postimage and a commit marker.
 * One instance carries every input prepared before the lock, including the shared counters
 * restoredRows and skippedRows that invoke increments. The steps must run in this order: the row
 * merge comes before media synthesis and SQL repair, wallet commits come after the database owner
 * check, and the crash journal reaches PostimageVerified before the commit marker is written.
 */
package com.alnemex.android.backup

import com.alnemex.android.data.SecureWalletExactStateSnapshot
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.DirectInviteD6ClearPolicy
import com.alnemex.android.db.AlneMexChatOverviewSql
import com.alnemex.android.db.AlneMexInternalGroupTransportSql
import com.alnemex.android.db.ProfilePresentationEntity
import com.alnemex.android.db.StateSnapshotEntity
import com.alnemex.android.db.clearWalletScopedData
import com.alnemex.android.db.validatedDirectInviteD6Peers
import com.alnemex.android.profile.ProfilePresentationSqlStore
import com.alnemex.android.wallet.PreparedWalletRestore
import com.alnemex.android.wallet.WalletGuardIdentityCodec
import com.alnemex.android.wallet.WalletGuardResult
import com.alnemex.android.wallet.WalletV2AdvancedBackupCoordinator
import com.alnemex.android.wallet.WalletV2ExperimentalActivationExactStateStore
import com.alnemex.android.wallet.reconcileGuardedWalletRoomOwnerBeforeAuthorityActivation
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The counters and the advanced transaction arrive as Ref holders and are changed in place, so any
 * caller holding the same references sees the final counts after invoke returns.
 */
private class RestorePlainSnapshotLockedContinuation(
    val walletRestoreScope: AlneMexBackupManager.DirectInviteD6WalletRestoreScope,
    val manager: AlneMexBackupManager,
    val unzipDir: File,
    val backupMessageBindings: Map<Long, AlneMexBackupManager.PortableMessageBinding>,
    val preparedWalletRestore: PreparedWalletRestore?,
    val currentSecureWallet: StoredWallet?,
    val mediaRestore: AlneMexBackupManager.PreparedMediaRestore,
    val orderedTableNames: List<String>,
    val skippedRows: Ref.IntRef,
    val backupDecisions: Map<String, AlneMexBackupManager.ContactRequestDecisionSnapshot>,
    val contactAddresses: Set<String>,
    val restoredRows: Ref.IntRef,
    val exportedAtMillis: Long,
    val targetSecureWallet: StoredWallet?,
    val backupChatOwnerAddress: String?,
    val guarded: Boolean,
    val walletFile: File,
    val walletV2RestorePlans: List<AlneMexBackupManager.WalletV2RestorePlan>,
    val advancedRestoreTransaction: Ref.ObjectRef<WalletV2AdvancedBackupCoordinator.WalletV2AdvancedRestoreTransaction?>,
    val restoredProfilePresentationRows: List<ProfilePresentationEntity>,
    val restoredSafePreferences: JSONObject,
    val secureWalletPreimage: SecureWalletExactStateSnapshot?,
    val activationPlans: List<AlneMexBackupManager.WalletV2RestorePlan>,
    val mediaJournalPlan: JSONArray,
    val restoreOperationId: String,
    val backupSha256: String,
    val restoredProfileSqlStore: ProfilePresentationSqlStore,
    val exactActivationStore: WalletV2ExperimentalActivationExactStateStore?
) {
    // Failures leave as exceptions. The only local handler is the finally block that clears the
    // captured advanced postimage.
    suspend operator fun invoke() {
        // A scope that replaces data without a current wallet is refused once any direct-invite D6
        // snapshot already exists locally. The error code reports an unknown wallet owner.
        if (walletRestoreScope ==
            AlneMexBackupManager.DirectInviteD6WalletRestoreScope.ReplaceWithoutCurrent &&
            manager.hasAnyDirectInviteD6Snapshot()
        ) {
            throw AlneMexBackupException("d6_restore_unknown_wallet_owner")
        }
        // The clear runs before tombstones, state updates and decisions are read, so those reads
        // see the cleared database.
        if (walletRestoreScope.clearsLocalScope) {
            manager.database.clearWalletScopedData(
                false,
                clearDirectInviteD6State = DirectInviteD6ClearPolicy.RemoveCompleteTuple,
                clearSafePreferences = false,
            )
        }
        val localTombstones = manager.readLocalTombstones()
        val backupTombstones = manager.readBackupTombstones(unzipDir, backupMessageBindings)
        // Combines both tombstone maps key by key, keeping the later timestamp and treating a
        // missing side as 0. For example, local 100 and backup 250 give 250, and a key found only
        // in the backup keeps its backup value.
        val tombstones = (localTombstones.keys + backupTombstones.keys).associateWith { key ->
            maxOf(localTombstones[key] ?: 0L, backupTombstones[key] ?: 0L)
        }
        val stateUpdates = manager.readLocalStateSnapshotUpdates()
        val decisionSnapshots = manager.readLocalContactRequestDecisionSnapshots()
        // The target address comes from the first prepared entry's revision identity. Without one,
        // it is derived from the current secure wallet through the guard codec, where a rejection
        // aborts. It stays null when neither exists.
        val preparedRevision = preparedWalletRestore?.entries?.firstOrNull()?.preparedRevision
        val preparedWalletAddress = preparedRevision?.identity?.address
            ?: currentSecureWallet?.let { wallet ->
                when (val result = WalletGuardIdentityCodec.derive(wallet)) {
                    is WalletGuardResult.Allowed -> result.value.address
                    is WalletGuardResult.GuardRejected -> throw AlneMexBackupException(
                        "d6_restore_wallet_scope_mismatch",
                    )
                }
            }
        // The plan supplies the snapshot keys to leave untouched and the protected postimage that
        // is checked after the merge.
        val d6RestorePlan = manager.prepareDirectInviteD6Restore(
            root = unzipDir,
            hadPreparedWalletRestore = preparedWalletRestore != null,
            targetWalletAddress = preparedWalletAddress,
        )
        // One timestamp is shared by the merge state and the invite-generation read, so both use
        // the same restore time.
        val restoreStartedAtMillis = System.currentTimeMillis()
        val restoreMergeState = AlneMexBackupManager.RestoreMergeState(
            backupMessageBindings = backupMessageBindings,
            actorAttachmentLocalPaths = mediaRestore.actorAttachmentLocalPaths,
            actorAttachmentPreviewPaths = mediaRestore.actorAttachmentPreviewPaths,
            groupAttachmentLocalPaths = mediaRestore.groupAttachmentLocalPaths,
            groupAttachmentPreviewPaths = mediaRestore.groupAttachmentPreviewPaths,
            fastAttachmentLocalPaths = mediaRestore.fastAttachmentLocalPaths,
            fastAttachmentPreviewPaths = mediaRestore.fastAttachmentPreviewPaths,
            restoredAtMillis = restoreStartedAtMillis,
            publicContactInviteRestoreGenerations = manager.readPublicContactInviteRestoreGenerations(
                unzipDir,
                restoreStartedAtMillis,
            ),
        )
        // Tables are processed in the given order. Empty names and skipped tables are ignored,
        // while any other table outside the durable user-state set aborts the whole restore before
        // its file is read.
        orderedTableNames.forEach { tableName ->
            if (tableName.isEmpty() || tableName in AlneMexBackupManager.skippedTables) return@forEach
            if (tableName !in AlneMexAutoBackupObservedTables.durableUserState) {
                throw AlneMexBackupException("backup_restore_unhandled_table")
            }
            val tableFile = File(unzipDir, "tables/$tableName.json")
            // A table with no file in the archive contributes nothing and is not counted.
            if (!tableFile.isFile) return@forEach
            val rows = JSONArray(tableFile.readText())
            for (index in 0 until rows.length()) {
                // Entries that are not JSON objects are passed over without touching either
                // counter.
                val row = rows.optJSONObject(index) ?: continue
                // Three filters apply to state_snapshots only: rows that are not portable, rows
                // whose key the D6 plan keeps as it exists locally, and group-media rows.
                // Group-media snapshots come from synthesizeRestoredMediaStateSnapshots below
                // instead.
                if (tableName == "state_snapshots" &&
                    !AlneMexPortableBackupTransportStatePolicy.isPortableStateSnapshotRow(row)
                ) {
                    skippedRows.element++
                    continue
                }
                if (tableName == "state_snapshots" && row.optString("key") in d6RestorePlan.skipExistingSnapshotKeys) {
                    skippedRows.element++
                    continue
                }
                if (tableName == "state_snapshots" &&
                    row.optString("kind") == "alnemex/backup-group-media-v1"
                ) {
                    skippedRows.element++
                    continue
                }
                // Checks the row against the combined tombstone map, so a deletion recorded on
                // either side wins.
                if (manager.shouldSkipRowForTombstone(tableName, row, tombstones)) {
                    skippedRows.element++
                    continue
                }
                // Resolution weighs the row against local state updates and both local and backup
                // contact-request decisions. A null result means the row is dropped and counted as
                // skipped.
                val resolvedRow = manager.resolveRestoredRow(
                    tableName = tableName,
                    row = row,
                    stateUpdates = stateUpdates,
                    decisionUpdates = decisionSnapshots,
                    backupDecisionUpdates = backupDecisions,
                    contactAddresses = contactAddresses,
                )
                if (resolvedRow == null) {
                    skippedRows.element++
                    continue
                }
                // A table that the merge does not handle is fatal, just like a table outside the
                // durable set.
                when (manager.restoreMergeAwareRow(tableName, resolvedRow, restoreMergeState)) {
                    AlneMexBackupManager.RestoreRowMergeResult.Restored -> restoredRows.element++
                    AlneMexBackupManager.RestoreRowMergeResult.Skipped -> skippedRows.element++
                    AlneMexBackupManager.RestoreRowMergeResult.NotHandled ->
                        throw AlneMexBackupException("backup_restore_unhandled_table")
                }
            }
        }
        // Media state snapshots are built from the paths gathered in the merge state, with the
        // export time as the fallback timestamp. Their counts go into the same counters.
        val mediaProjectionCounts = manager.synthesizeRestoredMediaStateSnapshots(
            state = restoreMergeState,
            fallbackTimestampMillis = exportedAtMillis,
        )
        restoredRows.element += mediaProjectionCounts.restored
        skippedRows.element += mediaProjectionCounts.skipped
        manager.materializeRestoredTimelinePresentations(restoreMergeState)
        // Both repairs run on the writable database only after every table row is in place.
        AlneMexInternalGroupTransportSql.repair(manager.database.openHelper.writableDatabase)
        AlneMexChatOverviewSql.repairMissingOrStaleRows(manager.database.openHelper.writableDatabase, 8)
        // Records a restore floor holding the export time and a fresh clock reading, not
        // restoreStartedAtMillis.
        manager.database.stateSnapshotDao().upsert(
            StateSnapshotEntity(
                "backup_restore_floor_v1",
                "alnemex/backup-restore-floor",
                org.json.JSONObject()
                    .put("exportedAtMillis", exportedAtMillis)
                    .put("restoredAtMillis", System.currentTimeMillis())
                    .toString(),
                System.currentTimeMillis(),
            ),
        )
        // The barrier and inbound-dedupe snapshots now in the database must exactly match the
        // postimage the D6 plan expects, otherwise the restore stops here.
        DirectInviteD6BackupRestoreProtection.requireExactProtectedPostimage(
            expected = d6RestorePlan.expectedProtectedPostimage,
            actual = buildList {
                addAll(
                    manager.database.stateSnapshotDao()
                        .listByKind("contact_growth_direct_invite_peer_barrier_v1"),
                )
                addAll(
                    manager.database.stateSnapshotDao()
                        .listByKind("contact_growth_direct_invite_inbound_dedupe_v1"),
                )
            }.map(DirectInviteD6BackupSnapshot::fromEntity),
        )
        manager.database.validatedDirectInviteD6Peers()
        // From here on a conflicting SQLite wallet owner fails closed.
        val legacyProjectionWalletAddress = targetSecureWallet ?: currentSecureWallet
        // A synthesized legacy projection counts as one restored row.
        if (manager.synthesizeLegacyMissingWalletProjectionIfEligible(
                unzipDir = unzipDir,
                ownerAddressFromBackup = backupChatOwnerAddress,
                projectionWallet = legacyProjectionWalletAddress,
            )
        ) {
            restoredRows.element++
        }
        manager.requireDatabaseWalletMatches(legacyProjectionWalletAddress)
        // Without a prepared restore, a guarded restore leaves wallets alone and an unguarded one
        // falls back to restoring from the legacy wallet file. With one, its revisions are
        // committed and persisted, and a rejection aborts.
        if (preparedWalletRestore == null) {
            if (!guarded) {
                manager.restoreSecureWalletsLegacy(
                    walletFile = walletFile,
                    ownerAddressFromBackup = backupChatOwnerAddress,
                )
            }
        } else {
            manager.walletRestorePreflight
                .commitPreparedRevisions(preparedWalletRestore)
                .let { committed ->
                    when (committed) {
                        is WalletGuardResult.Allowed -> Unit
                        is WalletGuardResult.GuardRejected ->
                            throw AlneMexBackupException("Backup konnte nicht wiederhergestellt werden.")
                    }
                }
            manager.persistPreparedWalletRestore(
                restore = preparedWalletRestore,
                backupContainsOwnerHint = backupChatOwnerAddress != null,
            )
            // Room-owner reconciliation, the persisted-match check and activation run only when
            // the backup names a chat owner.
            if (backupChatOwnerAddress != null) {
                val reconciledWallet = when (
                    val reconciliation =
                        reconcileGuardedWalletRoomOwnerBeforeAuthorityActivation(
                            manager.database,
                            manager.secureWalletStore,
                            manager.walletGuardRuntime,
                        )
                ) {
                    is WalletGuardResult.Allowed -> reconciliation.value
                    is WalletGuardResult.GuardRejected ->
                        throw AlneMexBackupException("Backup konnte nicht wiederhergestellt werden.")
                }
                manager.requirePreparedWalletMatchesPersisted(
                    restore = preparedWalletRestore,
                    persistedWallet = reconciledWallet,
                )
                manager.activatePreparedWalletRestore(preparedWalletRestore)
            }
        }
        // Wallet V2 plans are restored before the advanced transaction is applied.
        manager.restoreWalletV2Plans(walletV2RestorePlans)
        advancedRestoreTransaction.element?.apply()
        // Each profile is written, its avatar postimage materialized, and the row read back by its
        // three-part key, which must equal the written entity.
        restoredProfilePresentationRows.forEach { profile ->
            manager.database.profilePresentationDao().upsertRaw(profile)
            restoredProfileSqlStore.materializeRestoredAvatarPostimage(profile)
            check(
                manager.database.profilePresentationDao().get(
                    profile.walletScope,
                    profile.ownerAddress,
                    profile.presentationScope,
                ) == profile,
            ) { "Restored profile SQL readback mismatch." }
        }
        manager.restoreSafePreferences(restoredSafePreferences)
        // Hook between the cross-store writes and the commit steps.
        manager.afterCrossStoreRestoreBeforeCommitForTesting()
        // Captured after every store write, so it reflects the restored persistent state.
        val restoredAdvancedPostimage = advancedRestoreTransaction.element?.capturePersistentPostimage()
        val restoredImage = try {
            manager.externalRestoreImageJson(
                securePreimage = secureWalletPreimage?.let {
                    manager.secureWalletStore.captureExactStateForRestore()
                },
                safePreferences = manager.collectSafePreferences(),
                privateReceiveIdentities = walletV2RestorePlans.associate { plan ->
                    plan.wallet.address to manager.privateReceiveSettingsStore.value(plan.wallet.address)
                },
                exactActivationPreimages = activationPlans.associate { plan ->
                    plan.root.walletRootId to requireNotNull(exactActivationStore)
                        .captureExactPayload(plan.root.walletRootId)
                },
                advancedPostimage = restoredAdvancedPostimage,
                mediaPostimageHashes = manager.fsyncAndVerifyMediaJournalPostimage(mediaJournalPlan),
            )
        } finally {
            // Runs even if building the image throws, so the captured postimage is always cleared.
            restoredAdvancedPostimage?.clear()
        }
        // The journal only moves from Mutating to PostimageVerified, storing the image that was
        // just built.
        manager.restoreCrashJournalStore.advance(
            operationId = restoreOperationId,
            expected = AlneMexRestoreCrashPhase.Mutating,
            next = AlneMexRestoreCrashPhase.PostimageVerified,
            nowMillis = System.currentTimeMillis(),
            expectedPostimage = restoredImage,
        )
        // The commit marker is written last, after the journal records the verified postimage.
        manager.database.stateSnapshotDao().upsert(
            manager.restoreCommitMarker(
                operationId = restoreOperationId,
                backupSha256 = backupSha256,
                exportedAtMillis = exportedAtMillis,
            ),
        )
    }
}
