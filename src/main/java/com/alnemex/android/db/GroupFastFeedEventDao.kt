/*
 * Room DAO over stored raw fast-feed events. A null decryptedAtMillis marks an event as not yet
 * materialized. The pending queries pick those events oldest-received first, the count checks them
 * up to a sequence, and the cleanup deletes old decrypted ones.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupFastFeedEventDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(event: GroupFastFeedEventEntity)

    @Query(
        "SELECT * FROM group_fast_feed_events WHERE groupId = :groupId AND eventId = :eventId LIMIT 1"
    )
    /**
     * Looks up by the table's full composite primary key, so at most one row can match.
     */
    suspend fun get(groupId: String, eventId: String): GroupFastFeedEventEntity?

    @Query(
        "SELECT * FROM group_fast_feed_events " +
            "WHERE decryptedAtMillis IS NULL " +
            "ORDER BY receivedAtMillis ASC, serverSeq ASC " +
            "LIMIT :limit",
    )
    /**
     * Ties on receivedAtMillis are broken by serverSeq, so events received in the same millisecond
     * come back in server order.
     */
    suspend fun pendingMaterialization(limit: Int): List<GroupFastFeedEventEntity>

    @Query(
        "SELECT * FROM group_fast_feed_events " +
            "WHERE decryptedAtMillis IS NULL " +
            "AND groupId IN (:groupIds) " +
            "ORDER BY receivedAtMillis ASC, serverSeq ASC " +
            "LIMIT :limit",
    )
    /**
     * Same ordering and limit as pendingMaterialization, restricted to the listed groups.
     */
    suspend fun pendingMaterializationForGroups(
        groupIds: List<String>,
        limit: Int,
    ): List<GroupFastFeedEventEntity>

    @Query(
        "SELECT DISTINCT groupId FROM group_fast_feed_events " +
            "WHERE decryptedAtMillis IS NULL " +
            "ORDER BY receivedAtMillis ASC, serverSeq ASC " +
            "LIMIT :limit",
    )
    /**
     * The limit caps the number of distinct group ids returned, not the number of events.
     */
    suspend fun pendingMaterializationGroupIds(limit: Int): List<String>

    @Query(
        "SELECT * FROM group_fast_feed_events " +
            "WHERE decryptedAtMillis IS NOT NULL " +
            "AND groupId IN (:groupIds) " +
            "AND serverSeq > 0 " +
            "ORDER BY receivedAtMillis ASC, serverSeq ASC " +
            "LIMIT :limit",
    )
    /**
     * Selects already decrypted events with a serverSeq above 0 in the listed groups, oldest
     * received first.
     */
    suspend fun missingMessageProjectionsForGroups(
        groupIds: List<String>,
        limit: Int,
    ): List<GroupFastFeedEventEntity>

    @Query(
        "SELECT COUNT(*) FROM group_fast_feed_events " +
            "WHERE groupId = :groupId AND serverSeq <= :upToSeq AND decryptedAtMillis IS NULL"
    )
    /**
     * Counts undecrypted events with serverSeq at or below upToSeq. For example, with events at
     * seqs 5, 6 and 7 where only 7 is undecrypted, upToSeq 6 gives 0 and upToSeq 7 gives 1.
     */
    suspend fun countUndecryptedUpTo(groupId: String, upToSeq: Long): Int

    @Query(
        "DELETE FROM group_fast_feed_events " +
            "WHERE groupId = :groupId AND decryptedAtMillis IS NOT NULL AND updatedAtMillis < :cutoffMillis"
    )
    /**
     * Removes only decrypted rows, and only those with updatedAtMillis strictly before the cutoff.
     */
    suspend fun deleteMaterializedBefore(groupId: String, cutoffMillis: Long): Int

    @Query("DELETE FROM group_fast_feed_events WHERE groupId = :groupId")
    suspend fun deleteForGroup(groupId: String): Int

    @Query("DELETE FROM group_fast_feed_events")
    suspend fun clearAll(): Int
}
