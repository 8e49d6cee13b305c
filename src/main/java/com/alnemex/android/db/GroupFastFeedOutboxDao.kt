/*
 * Queues outgoing group fast feed events and retries them. A sender reads due() rows of a status
 * whose nextAttemptAtMillis has passed, oldest first, then records each try with markAttempt or
 * markAttemptByEvent or removes the row. nextAttemptAtMillis(status) gives the earliest time
 * anything becomes due. Since eventId is unique across the table, insertIgnore returns -1 and adds
 * nothing when the event is already queued.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupFastFeedOutboxDao {
    @Query("DELETE FROM group_fast_feed_outbox WHERE groupId = :groupId AND eventId = :eventId")
    suspend fun deleteByEvent(groupId: String, eventId: String): Int

    @Query("SELECT * FROM group_fast_feed_outbox WHERE groupId = :groupId AND eventId = :eventId")
    suspend fun getByEvent(groupId: String, eventId: String): GroupFastFeedOutboxEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(row: GroupFastFeedOutboxEntity): Long

    /**
     * Rows created in the same millisecond keep insertion order through the id tie-break.
     */
    @Query("SELECT * FROM group_fast_feed_outbox WHERE groupId = :groupId ORDER BY createdAtMillis ASC, id ASC")
    fun observeForGroup(groupId: String): Flow<List<GroupFastFeedOutboxEntity>>

    /**
     * With nowMillis 1000, rows due at 900 and 1000 are returned and a row due at 1100 is not.
     */
    @Query("SELECT * FROM group_fast_feed_outbox WHERE status = :status AND nextAttemptAtMillis <= :nowMillis ORDER BY createdAtMillis ASC, id ASC LIMIT :limit")
    suspend fun due(status: String, nowMillis: Long, limit: Int): List<GroupFastFeedOutboxEntity>

    @Query("SELECT COUNT(*) FROM group_fast_feed_outbox WHERE status = :status")
    suspend fun countByStatus(status: String): Int

    /**
     * MIN over no matching rows yields SQL NULL, returned as null.
     */
    @Query("SELECT MIN(nextAttemptAtMillis) FROM group_fast_feed_outbox WHERE status = :status")
    suspend fun nextAttemptAtMillis(status: String): Long?

    @Query("UPDATE group_fast_feed_outbox SET status = :status, attemptCount = attemptCount + 1, nextAttemptAtMillis = :nextAttemptAtMillis, lastAttemptAtMillis = :lastAttemptAtMillis, lastError = :lastError WHERE id = :id")
    suspend fun markAttempt(id: Long, status: String, nextAttemptAtMillis: Long, lastAttemptAtMillis: Long, lastError: String?): Int

    /**
     * Same update as markAttempt but located by group and event; returns 0 when no row matches.
     */
    @Query("UPDATE group_fast_feed_outbox SET status = :status, attemptCount = attemptCount + 1, nextAttemptAtMillis = :nextAttemptAtMillis, lastAttemptAtMillis = :lastAttemptAtMillis, lastError = :lastError WHERE groupId = :groupId AND eventId = :eventId")
    suspend fun markAttemptByEvent(groupId: String, eventId: String, status: String, nextAttemptAtMillis: Long, lastAttemptAtMillis: Long, lastError: String?): Int

    @Query("DELETE FROM group_fast_feed_outbox WHERE id = :id")
    suspend fun delete(id: Long): Int

    @Query("DELETE FROM group_fast_feed_outbox WHERE groupId = :groupId")
    suspend fun deleteForGroup(groupId: String): Int

    @Query("DELETE FROM group_fast_feed_outbox")
    suspend fun clearAll(): Int
}
