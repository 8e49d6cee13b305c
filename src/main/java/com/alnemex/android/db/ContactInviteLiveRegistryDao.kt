package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Rows move from active to completed to consumed, and expireUnfinished moves stale active or
 * completed rows to expired. insert aborts on a duplicate invite_id.
 */
@Dao
interface ContactInviteLiveRegistryDao {
    @Query(
        """
        SELECT * FROM contact_invite_live_registry
        WHERE invite_id = :inviteId
        LIMIT 1
        """,
    )
    suspend fun get(inviteId: String): ContactInviteLiveRegistryEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entry: ContactInviteLiveRegistryEntity): Long

    @Query(
        """
        SELECT EXISTS(
            SELECT 1 FROM contact_invite_live_registry
            WHERE invite_id = :inviteId
              AND wallet_address = :walletAddress
              AND state = 'active'
              AND expires_at > :nowMillis
            LIMIT 1
        )
        """,
    )
    /**
     * A row is active only while expires_at is strictly after nowMillis. A row expiring exactly at
     * nowMillis counts as inactive.
     */
    suspend fun isActive(
        inviteId: String,
        walletAddress: String,
        nowMillis: Long,
    ): Boolean

    @Query(
        """
        UPDATE contact_invite_live_registry
        SET expires_at = :expiresAtMillis, updated_at = :updatedAtMillis
        WHERE invite_id = :inviteId
          AND wallet_address = :walletAddress
          AND state = 'active'
        """,
    )
    /**
     * Does not check expires_at, so it can still extend an active row that has passed its expiry
     * but not yet been swept. Returns 0 if there is no active row.
     */
    suspend fun extendActive(
        inviteId: String,
        walletAddress: String,
        expiresAtMillis: Long,
        updatedAtMillis: Long,
    ): Int

    @Query(
        """
        UPDATE contact_invite_live_registry
        SET
            state = 'completed',
            peer_address = :peerAddress,
            conversation_id = :conversationId,
            completed_at = :completedAtMillis,
            updated_at = :completedAtMillis
        WHERE invite_id = :inviteId
          AND wallet_address = :walletAddress
          AND state = 'active'
        """,
    )
    /**
     * Takes effect only from active, so a second call returns 0 and keeps the first peer and
     * conversation.
     */
    suspend fun completeIfActive(
        inviteId: String,
        walletAddress: String,
        peerAddress: String,
        conversationId: String,
        completedAtMillis: Long,
    ): Int

    @Query(
        """
        SELECT * FROM contact_invite_live_registry
        WHERE wallet_address = :walletAddress AND state = 'completed'
        ORDER BY completed_at ASC, invite_id ASC
        """,
    )
    /**
     * Oldest completion first, with invite_id breaking ties between equal timestamps.
     */
    fun observeCompleted(walletAddress: String): Flow<List<ContactInviteLiveRegistryEntity>>

    @Query(
        """
        UPDATE contact_invite_live_registry
        SET state = 'consumed', consumed_at = COALESCE(consumed_at, :nowMillis), updated_at = :nowMillis
        WHERE invite_id = :inviteId
          AND wallet_address = :walletAddress
          AND state = 'completed'
          AND completed_at IS NOT NULL
          AND completed_at > :oldestCompletionMillis
        """,
    )
    /**
     * COALESCE keeps the first consumed_at. A completion at exactly oldestCompletionMillis is not
     * consumed, which matches the <= boundary in expireUnfinished.
     */
    suspend fun consumeCompleted(
        inviteId: String,
        walletAddress: String,
        nowMillis: Long,
        oldestCompletionMillis: Long,
    ): Int

    @Query(
        """
        UPDATE contact_invite_live_registry
        SET state = 'expired', updated_at = :nowMillis
        WHERE (state = 'active' AND expires_at <= :nowMillis)
           OR (state = 'completed' AND (completed_at IS NULL OR completed_at <= :oldestCompletionMillis))
        """,
    )
    /**
     * Consumed rows are never touched. A completed row with no completed_at always expires.
     */
    suspend fun expireUnfinished(
        nowMillis: Long,
        oldestCompletionMillis: Long,
    ): Int

    @Query("DELETE FROM contact_invite_live_registry")
    suspend fun clearAll(): Int
}
