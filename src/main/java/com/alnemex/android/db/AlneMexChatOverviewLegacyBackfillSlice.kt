/*
 * Runs one bounded step of bringing chat overview rows up to date: a limited base repair of
 * missing or stale rows, then, for a normalized wallet, at most one phase of the schema-31
 * migration state. The phases run in a fixed order: group read cursors taken from stored chat list
 * preferences, then the message, fast message and group message projections. Each slice advances
 * only the first unfinished phase. Progress is kept in the migration state row and a per-wallet
 * sync marker, so work resumes across calls, and callers keep calling runSlice while the report
 * says rows are pending.
 */
package com.alnemex.android.db

import android.content.Context
import androidx.room.withTransaction
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore
import java.util.Locale

/**
 * Bounded convergence for existing overview rows. Each slice runs a limited base repair,
 * then advances the legacy group read cursor and the legacy message projections in small
 * batches, so a large chat list is never processed in one pass.
 */
internal class AlneMexChatOverviewLegacyBackfillSlice(
    context: Context,
    private val database: AlneMexDatabase
) {
    private val appContext = context.applicationContext
    /**
     * Wallet whose preferences are cached below; the cache is cleared once the group read phase
     * finishes, so a later load reads the store again.
     */
    private var cachedPreferencesWallet: String? = null
    private var cachedPreferences: ChatListPreferences? = null
    /**
     * Set once a base repair reports no missing rows; after that, each slice on this instance
     * skips the repair and reports zero repaired rows.
     */
    private var repairCompleteForGeneration = false

    suspend fun runSlice(walletAddress: String?): AlneMexChatOverviewLegacyBackfillSliceReport {
        val baseRepair = if (repairCompleteForGeneration) {
            AlneMexChatOverviewRepairReport(repairedRows = 0, hasMissingRows = false)
        } else {
            // The repair runs in its own transaction and touches at most baseRepairRowsPerSlice
            // rows.
            database.withTransaction {
                AlneMexChatOverviewSql.repairMissingOrStaleRows(
                    database = database.openHelper.writableDatabase,
                    batchSize = baseRepairRowsPerSlice
                )
            }.also { report ->
                if (!report.hasMissingRows) repairCompleteForGeneration = true
            }
        }
        // The wallet is trimmed and lowercased with Locale.US, so " 0xAB " becomes "0xab". A null
        // or blank wallet ends the slice after the base repair, so the migration phases never run
        // without a wallet.
        val wallet = walletAddress?.trim()?.lowercase(Locale.US)?.takeIf(String::isNotEmpty)
            ?: return AlneMexChatOverviewLegacyBackfillSliceReport(baseRepair.repairedRows, baseRepair.hasMissingRows)
        val overviewDao = database.chatOverviewDao()
        // A missing state row is created with every phase pending and stored before use.
        var state = overviewDao.migrationState(31)
            ?: pendingState().also { overviewDao.upsertMigrationState(it) }
        // A phase already marked complete is reopened when its DAO still reports legacy rows.
        // completedAtMillis is cleared too, so the generation counts as unfinished again.
        val messageProbeDirty = state.messageProjectionComplete && database.messageDao().hasLegacyOverviewRows()
        val fastProbeDirty = state.fastProjectionComplete && database.fastMessageDao().hasLegacyOverviewRows()
        val groupProbeDirty = state.groupProjectionComplete && database.groupMessageDao().hasLegacyOverviewRows()
        if (messageProbeDirty || fastProbeDirty || groupProbeDirty) {
            state = state.copy(
                messageProjectionComplete = state.messageProjectionComplete && !messageProbeDirty,
                fastProjectionComplete = state.fastProjectionComplete && !fastProbeDirty,
                groupProjectionComplete = state.groupProjectionComplete && !groupProbeDirty,
                completedAtMillis = null,
                updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L)
            )
            overviewDao.upsertMigrationState(state)
        }
        // For a finished generation, only the base repair counts toward the report.
        if (state.completedAtMillis != null) {
            return AlneMexChatOverviewLegacyBackfillSliceReport(baseRepair.repairedRows, baseRepair.hasMissingRows)
        }

        var backfilledRows = 0
        if (!state.legacyGroupReadCursorComplete) {
            // The marker cursor holds the last group id handled for this wallet. On the first run
            // it is empty, so every group id compares greater.
            val markerId = "$groupReadCursorMarkerPrefix:$wallet"
            val cursor = database.syncMarkerDao().get(markerId)?.cursor.orEmpty()
            val preferences = groupReadPreferences(wallet)
            // Takes up to eight group ids strictly after the cursor, in string order. With cursor
            // "g2" and ids g1, g3 and g4, the batch is g3 and g4, and because 2 is less than 8 the
            // phase is marked complete.
            val rows = preferences.groupReadAtMillisByGroupId.entries
                .asSequence()
                .filter { (groupId, _) -> groupId > cursor }
                .sortedBy { (groupId, _) -> groupId }
                .take(groupReadRowsPerSlice)
                .toList()
            // A full batch of eight leaves the phase open even when no ids remain; the next slice
            // then finds none and completes it.
            val complete = rows.size < groupReadRowsPerSlice
            val now = System.currentTimeMillis().coerceAtLeast(1L)
            // The cursor writes, the state flag and the marker commit together, so a failure
            // leaves the marker unmoved.
            database.withTransaction {
                rows.forEach { (groupId, readAtMillis) ->
                    if (database.groupConversationDao().get(groupId) == null) return@forEach
                    overviewDao.advanceGroupReadCursor(
                        groupId = groupId,
                        messageCreatedAtMillis = readAtMillis,
                        localMessageId = preferences.groupReadMessageIdByGroupId[groupId] ?: 0L,
                        updatedAtMillis = now
                    )
                }
                state = state.copy(legacyGroupReadCursorComplete = complete, updatedAtMillis = now)
                overviewDao.upsertMigrationState(state)
                database.syncMarkerDao().upsert(
                    SyncMarkerEntity(
                        source = markerId,
                        cursor = rows.lastOrNull()?.key ?: cursor,
                        updatedAtMillis = now
                    )
                )
            }
            if (complete) {
                cachedPreferencesWallet = null
                cachedPreferences = null
            }
            backfilledRows = rows.size
            // Re-reads the stored state so the completion check below sees what was committed.
            state = overviewDao.migrationState(31) ?: state
        } else if (!state.messageProjectionComplete) {
            // A batch returning fewer rows than projectionRowsPerSlice marks the phase complete: 3
            // rows finishes it, while 4 leaves it for another slice.
            backfilledRows = database.messageDao().backfillLegacyOverviewBatch(projectionRowsPerSlice)
            if (backfilledRows < projectionRowsPerSlice) {
                state = state.copy(
                    messageProjectionComplete = true,
                    updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L)
                )
                overviewDao.upsertMigrationState(state)
            }
            state = overviewDao.migrationState(31) ?: state
        } else if (!state.fastProjectionComplete) {
            backfilledRows = database.fastMessageDao().backfillLegacyOverviewBatch(projectionRowsPerSlice)
            if (backfilledRows < projectionRowsPerSlice) {
                state = state.copy(
                    fastProjectionComplete = true,
                    updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L)
                )
                overviewDao.upsertMigrationState(state)
            }
            state = overviewDao.migrationState(31) ?: state
        } else if (!state.groupProjectionComplete) {
            backfilledRows = database.groupMessageDao().backfillLegacyOverviewBatch(projectionRowsPerSlice)
            if (backfilledRows < projectionRowsPerSlice) {
                state = state.copy(
                    groupProjectionComplete = true,
                    updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L)
                )
                overviewDao.upsertMigrationState(state)
            }
            state = overviewDao.migrationState(31) ?: state
        } else {
            state = overviewDao.migrationState(31) ?: state
        }

        // The completion stamp is written only when all four phases are done, which can happen in
        // the same slice that finishes the last phase.
        if (
            state.completedAtMillis == null &&
            state.legacyGroupReadCursorComplete &&
            state.messageProjectionComplete &&
            state.fastProjectionComplete &&
            state.groupProjectionComplete
        ) {
            val now = System.currentTimeMillis().coerceAtLeast(1L)
            state = state.copy(completedAtMillis = now, updatedAtMillis = now)
            overviewDao.upsertMigrationState(state)
        }

        // hasPendingRows stays true until the generation is completed, so callers keep scheduling
        // slices.
        return AlneMexChatOverviewLegacyBackfillSliceReport(
            inspectedRows = baseRepair.repairedRows + backfilledRows,
            hasPendingRows = baseRepair.hasMissingRows || state.completedAtMillis == null
        )
    }

    private fun pendingState(): AlneMexChatOverviewMigrationStateEntity {
        val now = System.currentTimeMillis().coerceAtLeast(1L)
        return AlneMexChatOverviewMigrationStateEntity(
            schemaVersion = 31,
            legacyGroupReadCursorComplete = false,
            messageProjectionComplete = false,
            fastProjectionComplete = false,
            groupProjectionComplete = false,
            completedAtMillis = null,
            updatedAtMillis = now
        )
    }

    /**
     * Returns the cached preferences when the wallet matches; otherwise it loads them from the
     * store and replaces the cache.
     */
    private fun groupReadPreferences(wallet: String): ChatListPreferences {
        if (cachedPreferencesWallet == wallet) {
            cachedPreferences?.let { return it }
        }
        val loaded = ChatListPreferencesStore(appContext, wallet).load()
        cachedPreferencesWallet = wallet
        cachedPreferences = loaded
        return loaded
    }

    internal companion object {
        private const val groupReadCursorMarkerPrefix = "chat_overview_legacy_group_read_cursor_v1"

        /**
         * Per-slice limits that keep each call small; all counting in runSlice compares against
         * these values.
         */
        const val baseRepairRowsPerSlice = 8
        const val groupReadRowsPerSlice = 8
        /** Legacy projection rows backfilled per slice. */
        const val projectionRowsPerSlice = 4
    }
}
