/*
 * Room access to per-group records of seen events, keyed by group and event id, with a txId that
 * can be filled in later. Whole rows are written by upsert, which replaces any row with the same
 * key, while the two update queries only fill a txId that is null or empty, so they never
 * overwrite one already attached.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupSeenEventDao {
    @Query("SELECT * FROM group_seen_events WHERE groupId = :groupId AND eventId = :eventId LIMIT 1")
    suspend fun get(groupId: String, eventId: String): GroupSeenEventEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(event: GroupSeenEventEntity)

    /**
     * Returns the number of rows changed; an empty txId argument fails the length check, so
     * nothing is updated and the result is 0.
     */
    @Query("UPDATE group_seen_events SET txId = :txId WHERE groupId = :groupId AND eventId = :eventId AND (txId IS NULL OR txId = '') AND length(:txId) > 0")
    suspend fun attachTxId(groupId: String, eventId: String, txId: String): Int

    /**
     * Takes the txId of a sent chat message whose id equals the eventId, or whose txId with
     * 'live:' in front equals it; for example eventId 'live:abc' matches a sent message with txId
     * 'abc'. The EXISTS clause skips rows with no match, which would otherwise be set to null and
     * counted.
     */
    @Query("UPDATE group_seen_events SET txId = (SELECT txId FROM chat_messages WHERE chat_messages.groupId = group_seen_events.groupId AND group_seen_events.eventId IN (chat_messages.id, 'live:' || chat_messages.txId) AND length(chat_messages.txId) > 0 AND chat_messages.sent = 1 LIMIT 1) WHERE groupId = :groupId AND (txId IS NULL OR txId = '') AND EXISTS (SELECT 1 FROM chat_messages WHERE chat_messages.groupId = group_seen_events.groupId AND group_seen_events.eventId IN (chat_messages.id, 'live:' || chat_messages.txId) AND length(chat_messages.txId) > 0 AND chat_messages.sent = 1)")
    suspend fun repairAcceptedTxIds(groupId: String): Int

    /**
     * The cutoff is exclusive: a row seen exactly at cutoffMillis stays.
     */
    @Query("DELETE FROM group_seen_events WHERE groupId = :groupId AND seenAtMillis < :cutoffMillis")
    suspend fun deleteBefore(groupId: String, cutoffMillis: Long): Int

    @Query("DELETE FROM group_seen_events")
    suspend fun clearAll(): Int
}
