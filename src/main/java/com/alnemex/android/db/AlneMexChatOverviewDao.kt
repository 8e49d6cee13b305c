/*
 * Room DAO behind the chat overview: it streams overview rows, keeps one read cursor per group,
 * records migration progress per schema version, and clears expired retained group previews.
 * Cursor writes go through advanceGroupReadCursor, which reads the stored cursor and writes only a
 * later position, all inside one Room transaction.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import kotlinx.coroutines.flow.Flow

@Dao
interface AlneMexChatOverviewDao {
    /**
     * Rows with equal effectiveActivityAtMillis are ordered by id ascending, so the emitted order
     * is deterministic.
     */
    @Query("SELECT * FROM alnemex_chat_overview ORDER BY effectiveActivityAtMillis DESC, id ASC")
    fun observeRows(): Flow<List<AlneMexChatOverviewRow>>

    @Query("SELECT * FROM alnemex_chat_overview")
    suspend fun listRows(): List<AlneMexChatOverviewRow>

    /**
     * Looks up the exact groupId given; advanceGroupReadCursor stores ids trimmed and lowercased,
     * so its rows are found only under that form.
     */
    @Query("SELECT * FROM group_read_cursors WHERE groupId = :groupId")
    suspend fun groupReadCursor(groupId: String): GroupChatReadCursorEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertGroupReadCursorRaw(cursor: GroupChatReadCursorEntity)

    /**
     * Returns the number of cursor rows deleted.
     */
    @Query("DELETE FROM group_read_cursors")
    suspend fun clearGroupReadCursors(): Int

    @Query("SELECT * FROM chat_overview_migration_state WHERE schemaVersion = :schemaVersion")
    suspend fun migrationState(schemaVersion: Int): AlneMexChatOverviewMigrationStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMigrationState(state: AlneMexChatOverviewMigrationStateEntity)

    // Moves the cursor forward only; older or equal positions are ignored.
    @Transaction
    suspend fun advanceGroupReadCursor(
        groupId: String,
        messageCreatedAtMillis: Long,
        localMessageId: Long,
        updatedAtMillis: Long,
    ) {
        val normalizedGroupId = groupId.trim().lowercase()
        // A blank group id writes nothing.
        if (normalizedGroupId.isEmpty()) return
        val existing = groupReadCursor(normalizedGroupId)
        // With no stored cursor, both parts become Long.MIN_VALUE, so any position counts as
        // newer.
        val existingCreatedAt = existing?.messageCreatedAtMillis ?: Long.MIN_VALUE
        val existingLocalId = existing?.localMessageId ?: Long.MIN_VALUE
        // Positions compare by creation time, then local id; with a stored (1000, 5), (1000, 5)
        // and (999, 99) are ignored while (1000, 6) is written.
        if (
            messageCreatedAtMillis < existingCreatedAt ||
            (messageCreatedAtMillis == existingCreatedAt && localMessageId <= existingLocalId)
        ) return
        // Negative times or ids are compared raw but stored clamped to 0.
        upsertGroupReadCursorRaw(
            GroupChatReadCursorEntity(
                groupId = normalizedGroupId,
                messageCreatedAtMillis = messageCreatedAtMillis.coerceAtLeast(0L),
                localMessageId = localMessageId.coerceAtLeast(0L),
                updatedAtMillis = updatedAtMillis,
            ),
        )
    }

    /**
     * Resets every retained preview column only when an expiry is set (greater than 0) and falls
     * at or before the cutoff; returns the number of rows changed, 0 when nothing had expired.
     */
    @Query(
        """
        UPDATE group_conversations
        SET retainedPreviewText = NULL,
            retainedPreviewExpiresAtMillis = 0,
            retainedPreviewEventKey = NULL,
            retainedPreviewCreatedAtMillis = 0,
            retainedPreviewLocalMessageId = 0,
            retainedPreviewStatus = 'NONE',
            retainedPreviewKind = 'TEXT'
        WHERE id = :groupId
          AND retainedPreviewExpiresAtMillis > 0
          AND retainedPreviewExpiresAtMillis <= :cutoffMillis
        """,
    )
    suspend fun expireRetainedGroupPreview(groupId: String, cutoffMillis: Long): Int
}
