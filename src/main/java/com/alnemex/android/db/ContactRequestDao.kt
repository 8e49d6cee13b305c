/*
 * Room data access for the contact_requests table. Two methods return Flows that re-emit as the
 * table changes, for live lists; the rest are one-shot suspend lookups and maintenance writes. The
 * maintenance writes age out stale pending requests and old accepted or rejected ones. Statuses
 * are matched in SQL as literal lowercase strings, so stored status values must use exactly those
 * spellings to be found.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactRequestDao {
    @Query("SELECT * FROM contact_requests ORDER BY requestBlockTimeMillis DESC")
    fun observeRequests(): Flow<List<ContactRequestEntity>>

    @Query("SELECT * FROM contact_requests")
    suspend fun listRequests(): List<ContactRequestEntity>

    /**
     * Strict less-than, so a row whose requestBlockTimeMillis equals the cutoff is kept. This is
     * the same predicate used by expirePendingBefore and deleteStalePendingBefore, so it lists
     * exactly the rows those writes would touch.
     */
    @Query(
        "SELECT * FROM contact_requests " +
            "WHERE status = 'pending' AND requestBlockTimeMillis < :oldestAllowedMillis"
    )
    suspend fun listPendingBefore(oldestAllowedMillis: Long): List<ContactRequestEntity>

    /**
     * The deadline test is inclusive: with a deadline of 1000 and nowMillis 1000 the row is
     * returned. Rows with no deadline or no requestTxId are never returned.
     */
    @Query(
        "SELECT * FROM contact_requests " +
            "WHERE isProvisional = 1 " +
            "AND verificationDeadlineMillis IS NOT NULL " +
            "AND verificationDeadlineMillis <= :nowMillis " +
            "AND status IN ('pending', 'needs_review') " +
            "AND requestTxId IS NOT NULL"
    )
    suspend fun listExpiredOutgoingProvisional(nowMillis: Long): List<ContactRequestEntity>

    /**
     * Both sides are lowercased, so addresses stored with different letter case still match.
     */
    @Query("SELECT * FROM contact_requests WHERE lower(peerAddress) = lower(:peerAddress)")
    suspend fun listForPeer(peerAddress: String): List<ContactRequestEntity>

    @Query("SELECT * FROM contact_requests WHERE requestKey IN (:sourceIds)")
    suspend fun listForSourceIds(sourceIds: List<String>): List<ContactRequestEntity>

    @Query("SELECT * FROM contact_requests WHERE inviteId = :inviteId")
    suspend fun listForInviteId(inviteId: String): List<ContactRequestEntity>

    /**
     * Each row sorts by its response time if it has one, otherwise by its request time. For
     * example, a response at 500 sorts above a request at 400 with no response. Ties fall back to
     * the newest updatedAtMillis.
     */
    @Query(
        "SELECT * FROM contact_requests " +
            "WHERE direction = :direction " +
            "ORDER BY COALESCE(responseBlockTimeMillis, requestBlockTimeMillis) DESC, updatedAtMillis DESC"
    )
    fun observeByDirection(direction: String): Flow<List<ContactRequestEntity>>

    @Query("SELECT * FROM contact_requests WHERE requestKey = :requestKey")
    suspend fun get(requestKey: String): ContactRequestEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(request: ContactRequestEntity)

    /**
     * Returns the number of rows removed, which is 0 when the key is absent.
     */
    @Query("DELETE FROM contact_requests WHERE requestKey = :requestKey")
    suspend fun delete(requestKey: String): Int

    /**
     * Only accepted and rejected count here, so expired rows are never removed by this call.
     */
    @Query("DELETE FROM contact_requests WHERE status IN ('accepted', 'rejected') AND updatedAtMillis < :oldestAllowedMillis")
    suspend fun deleteTerminalBefore(oldestAllowedMillis: Long): Int

    @Query("DELETE FROM contact_requests WHERE status = 'pending' AND requestBlockTimeMillis < :oldestAllowedMillis")
    suspend fun deleteStalePendingBefore(oldestAllowedMillis: Long): Int

    /**
     * Keeps stale pending rows but marks them expired, and returns how many rows changed.
     */
    @Query(
        "UPDATE contact_requests " +
            "SET status = 'expired', updatedAtMillis = :updatedAtMillis " +
            "WHERE status = 'pending' AND requestBlockTimeMillis < :oldestAllowedMillis"
    )
    suspend fun expirePendingBefore(
        oldestAllowedMillis: Long,
        updatedAtMillis: Long
    ): Int

    @Query("DELETE FROM contact_requests")
    suspend fun clearAll(): Int

    // Only fills provenance on rows that have none recorded yet.
    @Query(
        "UPDATE contact_requests " +
            "SET protocolPurpose = COALESCE(protocolPurpose, :protocolPurpose), " +
            "inviteId = COALESCE(inviteId, :inviteId), " +
            "inviteMode = COALESCE(inviteMode, :inviteMode) " +
            "WHERE requestKey = :requestKey AND protocolPurpose IS NULL AND inviteId IS NULL AND inviteMode IS NULL"
    )
    /**
     * The WHERE clause requires all three columns to be null, so each COALESCE always takes the
     * parameter. It returns 0 if the row is missing or already has any provenance set.
     */
    suspend fun backfillInviteV2Provenance(
        requestKey: String,
        protocolPurpose: String,
        inviteId: String,
        inviteMode: String
    ): Int
}
