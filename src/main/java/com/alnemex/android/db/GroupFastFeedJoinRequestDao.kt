/*
 * Stores join requests for group fast feeds in Room, one row per (groupId, requestId), with a
 * free-form state string such as 'pending', 'sent' or 'failed'. An outbound attempt can later be
 * bound to a canonicalRequestId, so lookups and deletes for submitted or admitted requests match
 * on either requestId or canonicalRequestId. Pending counts per group come both as a Flow that
 * re-emits on table changes and as a one-shot list. replaceForState swaps every row of one group
 * and state inside a single transaction.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupFastFeedJoinRequestDao {
    /**
     * Returns the new rowid, or -1 when a row with the same (groupId, requestId) already exists
     * and is left unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(request: GroupFastFeedJoinRequestEntity): Long

    /**
     * On a key clash the old row is replaced as a whole, so every column takes the new entity's
     * value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(requests: List<GroupFastFeedJoinRequestEntity>)

    @Query("SELECT * FROM group_fast_feed_join_requests WHERE groupId = :groupId AND requestId = :requestId LIMIT 1")
    suspend fun get(groupId: String, requestId: String): GroupFastFeedJoinRequestEntity?

    @Query("SELECT * FROM group_fast_feed_join_requests WHERE canonicalRequestId = :requestId OR requestId = :requestId LIMIT 1")
    suspend fun outboundBySubmittedRequestId(requestId: String): List<GroupFastFeedJoinRequestEntity>

    /**
     * Keeps the submitted attempt and removes only the requester's other 'sent' or 'failed' rows
     * in that group; 'pending' rows stay.
     */
    @Query("DELETE FROM group_fast_feed_join_requests WHERE groupId = :groupId AND requesterWallet = :requesterWallet AND requestId != :submittedRequestId AND state IN ('sent','failed')")
    suspend fun deleteSiblingOutboundAttempts(groupId: String, submittedRequestId: String, requesterWallet: String): Int

    /**
     * A row is removed if either of its id columns appears in the list, limited to this group and
     * requester.
     */
    @Query("DELETE FROM group_fast_feed_join_requests WHERE groupId = :groupId AND requesterWallet = :requesterWallet AND (canonicalRequestId IN (:submittedRequestIds) OR requestId IN (:submittedRequestIds))")
    suspend fun deleteAdmissionMatches(groupId: String, requesterWallet: String, submittedRequestIds: List<String>): Int

    @Query("DELETE FROM group_fast_feed_join_requests WHERE groupId = :groupId AND requestId = :requestId")
    suspend fun delete(groupId: String, requestId: String): Int

    // Never moves updatedAtMillis backwards.
    @Query("UPDATE group_fast_feed_join_requests SET canonicalRequestId = :canonicalRequestId, updatedAtMillis = CASE WHEN updatedAtMillis > :updatedAtMillis THEN updatedAtMillis ELSE :updatedAtMillis END WHERE groupId = :groupId AND requestId = :submittedRequestId AND (canonicalRequestId IS NULL OR canonicalRequestId != :canonicalRequestId)")
    suspend fun bindCanonicalRequestId(groupId: String, submittedRequestId: String, canonicalRequestId: String, updatedAtMillis: Long): Int

    /**
     * Only groups with at least one pending row appear, so a group whose count drops to zero
     * vanishes from the list.
     */
    @Query("SELECT DISTINCT groupId, COUNT(*) AS pendingCount FROM group_fast_feed_join_requests WHERE state = 'pending' GROUP BY groupId")
    fun observePendingCounts(): Flow<List<GroupPendingJoinRequestCount>>

    @Query("SELECT DISTINCT groupId, COUNT(*) AS pendingCount FROM group_fast_feed_join_requests WHERE state = 'pending' GROUP BY groupId")
    suspend fun listPendingCounts(): List<GroupPendingJoinRequestCount>

    /**
     * A requester counts as still waiting on a group while any of their rows there is 'pending' or
     * 'sent'.
     */
    @Query("SELECT DISTINCT groupId FROM group_fast_feed_join_requests WHERE requesterWallet = :requesterWallet AND state IN ('pending','sent')")
    suspend fun outboundPendingGroupIds(requesterWallet: String): List<String>

    /**
     * The admission id may equal the submitted requestId or the canonical id bound later, so both
     * columns are checked.
     */
    @Query("SELECT * FROM group_fast_feed_join_requests WHERE groupId = :groupId AND requesterWallet = :requesterWallet AND (requestId = :admissionRequestId OR canonicalRequestId = :admissionRequestId)")
    suspend fun admissionMatches(groupId: String, admissionRequestId: String, requesterWallet: String): List<GroupFastFeedJoinRequestEntity>

    /**
     * Newest first; the (groupId, state, createdAtMillis) index serves both the filter and the
     * sort.
     */
    @Query("SELECT * FROM group_fast_feed_join_requests WHERE groupId = :groupId AND state = :state ORDER BY createdAtMillis DESC LIMIT :limit")
    suspend fun list(groupId: String, state: String, limit: Int): List<GroupFastFeedJoinRequestEntity>

    @Query("DELETE FROM group_fast_feed_join_requests WHERE groupId = :groupId AND state = :state")
    suspend fun deleteForState(groupId: String, state: String): Int

    @Query("DELETE FROM group_fast_feed_join_requests WHERE groupId = :groupId AND requesterWallet = :requesterWallet")
    suspend fun deleteForRequester(groupId: String, requesterWallet: String): Int

    @Query("DELETE FROM group_fast_feed_join_requests WHERE groupId = :groupId")
    suspend fun deleteForGroup(groupId: String): Int

    @Query("DELETE FROM group_fast_feed_join_requests")
    suspend fun clearAll(): Int

    @Transaction
    suspend fun replaceForState(groupId: String, state: String, requests: List<GroupFastFeedJoinRequestEntity>) {
        // Deleting first means rows of this state missing from the new list are dropped, e.g.
        // stored A,B,C and new list B,D leave B,D.
        deleteForState(groupId, state)
        // An empty list just clears the state for the group.
        if (requests.isEmpty()) return
        upsertAll(requests)
    }
}
