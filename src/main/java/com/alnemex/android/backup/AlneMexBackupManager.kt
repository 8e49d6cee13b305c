package com.alnemex.android.backup

import android.content.Context
import android.util.Log
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.StateSnapshotEntity
import com.alnemex.android.profile.ProfilePresentationSqlStore
import com.alnemex.android.wallet.WalletV2AdvancedPersistentImage
import java.security.MessageDigest
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Local backups of the app's durable state. A restore writes a crash journal before it touches
 * anything outside SQLite; recoverIncompleteRestore finishes or rolls back a restore that a
 * process death cut short.
 */
class AlneMexBackupManager(
    context: Context,
    val database: AlneMexDatabase,
) {
    val appContext: Context = context.applicationContext
    internal val restoreCrashJournalStore = AlneMexRestoreCrashJournalStore(appContext)

    /** The commit marker is written in the restore's SQLite transaction, last of all. */
    internal fun restoreCommitMarker(
        operationId: String,
        backupSha256: String,
        exportedAtMillis: Long,
    ): StateSnapshotEntity = StateSnapshotEntity(
        restoreCommitMarkerKey,
        restoreCommitMarkerKind,
        JSONObject()
            .put("operationId", operationId)
            .put("backupSha256", backupSha256)
            .put("exportedAtMillis", exportedAtMillis)
            .toString(),
        System.currentTimeMillis(),
    )

    /**
     * Caller holds restoreLock. A journal past PostimageVerified whose commit marker is in the
     * database committed: it is finished. Any other unfinished journal is rolled back to its
     * preimage. Finalized journals are removed.
     */
    internal suspend fun recoverIncompleteRestoreIfNeededLocked() {
        val journal = restoreCrashJournalStore.load() ?: return
        var record = journal
        fun advance(next: AlneMexRestoreCrashPhase) {
            record = restoreCrashJournalStore.advance(record.operationId, record.phase, next, System.currentTimeMillis())
        }
        if (record.phase == AlneMexRestoreCrashPhase.PostimageVerified) {
            if (hasCommitMarker(record)) advance(AlneMexRestoreCrashPhase.Committed)
        }
        when (record.phase) {
            AlneMexRestoreCrashPhase.Prepared,
            AlneMexRestoreCrashPhase.Mutating,
            AlneMexRestoreCrashPhase.PostimageVerified -> {
                rollBackExternalState(record.preimage)
                advance(AlneMexRestoreCrashPhase.RolledBack)
                advance(AlneMexRestoreCrashPhase.RolledBackFinalized)
            }
            AlneMexRestoreCrashPhase.Committed -> {
                publishRestorePostimage(ProfilePresentationSqlStore(appContext, database, enableInitialWarmup = false))
                advance(AlneMexRestoreCrashPhase.CommittedFinalized)
            }
            AlneMexRestoreCrashPhase.RolledBack -> advance(AlneMexRestoreCrashPhase.RolledBackFinalized)
            AlneMexRestoreCrashPhase.CommittedFinalized,
            AlneMexRestoreCrashPhase.RolledBackFinalized -> Unit
        }
        restoreCrashJournalStore.deleteFinalized(record.operationId)
    }

    private suspend fun hasCommitMarker(record: AlneMexRestoreCrashJournalRecord): Boolean =
        database.stateSnapshotDao().get(restoreCommitMarkerKey)
            ?.takeIf { it.kind == restoreCommitMarkerKind }
            ?.let { runCatching { JSONObject(it.json) }.getOrNull() }
            ?.let { it.optString("operationId") == record.operationId && it.optString("backupSha256") == record.backupSha256 } == true

    /** Puts back the safe preferences and the advanced wallet databases held in the preimage. */
    private fun rollBackExternalState(preimage: JSONObject) {
        preimage.optJSONObject("safePreferences")?.let(::restoreSafePreferences)
        preimage.optJSONObject("advancedPreimage")?.let { image ->
            val advanced = image.toWalletV2AdvancedPersistentImage()
            try {
                WalletV2AdvancedPersistentImage.restoreAndVerify(appContext, advanced)
            } finally {
                advanced.clear()
            }
        }
    }

    /** Each preference file named in the image is replaced by the image's values. */
    internal fun restoreSafePreferences(preferences: JSONObject) {
        preferences.keys().forEach { preferenceName ->
            val values = preferences.optJSONObject(preferenceName) ?: return@forEach
            val editor = appContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().clear()
            values.keys().forEach { key -> putRestoredSafePreferenceValue(editor, preferenceName, key, values.opt(key)) }
            check(editor.commit()) { "backup_restore_preferences_write_failed" }
        }
    }

    companion object {
        private const val tag = "AlneMexBackup"
        private const val restoreCommitMarkerKey = "backup_restore_commit_v1"
        private const val restoreCommitMarkerKind = "alnemex/backup-restore-commit"

        /** One restore or recovery at a time in this process. */
        private val restoreLock = Mutex()

        /** Tables never copied into or out of a backup. */
        val skippedTables: Set<String> = setOf("room_master_table", "sqlite_sequence", "android_metadata")

        fun contactTombstoneKey(address: String): String = "backup_tombstone:contact:${address.normalizedKeyPart()}"
        fun conversationTombstoneKey(conversationId: String): String = "backup_tombstone:conversation:${conversationId.normalizedKeyPart()}"
        fun messageTombstoneKey(txId: String): String = "backup_tombstone:message:${txId.normalizedKeyPart()}"
        fun groupTombstoneKey(groupId: String): String = "backup_tombstone:group:${groupId.normalizedKeyPart()}"
        fun groupHistoryTombstoneKey(groupId: String): String = "backup_tombstone:group_history:${groupId.normalizedKeyPart()}"
        fun contactRequestTombstoneKey(requestKey: String): String = "backup_tombstone:contact_request:${requestKey.normalizedKeyPart()}"
        fun contactRequestDecisionKey(requestKey: String): String = "contact_request_decision:${requestKey.normalizedKeyPart()}"
        fun contactRequestPeerDecisionKey(peerAddress: String): String = "contact_request_peer_decision:${peerAddress.normalizedKeyPart()}"
        fun contactRequestPeerResetKey(peerAddress: String): String = "contact_request_peer_reset:${peerAddress.normalizedKeyPart()}"
        fun groupMediaStateKey(groupId: String, messageId: Long): String = "backup_group_media:${groupId.normalizedKeyPart()}:$messageId"
        fun messagePortableTombstoneKey(messageStableId: String): String = "backup_tombstone:message_portable:$messageStableId"

        /** Names a message by what survives a restore (its local id does not). */
        fun messagePortableIdentity(message: MessageEntity): String =
            MessageDigest.getInstance("SHA-256")
                .digest(
                    listOf(message.conversationId, message.senderAddress, message.direction, message.createdAtMillis, message.payloadType, message.payload)
                        .joinToString("\u0000")
                        .toByteArray(Charsets.UTF_8),
                )
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        fun messagePortableTombstoneJson(message: MessageEntity): JSONObject = JSONObject()
            .put("type", "message_portable")
            .put("messageStableId", messagePortableIdentity(message))
            .put("conversationId", message.conversationId)
            .put("createdAtMillis", message.createdAtMillis)

        /**
         * Runs at start-up before the wallet is read: finishes or rolls back a restore left
         * behind by a process death, then clears stale restore scratch files.
         */
        suspend fun recoverIncompleteRestore(context: Context, database: AlneMexDatabase) {
            val manager = AlneMexBackupManager(context, database)
            val orphanedTempCleanup = Ref.ObjectRef<BackupRestoreTempCleanupResult?>()
            restoreLock.withLock { manager.recoverIncompleteRestoreWithCleanup(orphanedTempCleanup) }
            orphanedTempCleanup.element?.takeIf { it.removed > 0 || it.retained > 0 }?.let {
                Log.i(tag, "restore temp cleanup removed=${it.removed} retained=${it.retained}")
            }
        }

        private fun String.normalizedKeyPart(): String = trim().lowercase(Locale.US)
    }
}
