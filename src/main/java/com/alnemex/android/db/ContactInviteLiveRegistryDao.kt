package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Rows move from active to completed to consumed, and expireUnfinished moves stale active or
 * completed rows to expired. insert ignores a duplicate inviteId and returns -1.
 */
@Dao
interface ContactInviteLiveRegistryDao {
    @Query(
        """
        SELECT * FROM contact_invite_live_registry
        WHERE inviteId = :inviteId
        LIMIT 1
        """,
    )
    suspend fun get(inviteId: String): ContactInviteLiveRegistryEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entry: ContactInviteLiveRegistryEntity): Long

    @Query(
        """
        SELECT EXISTS(
            SELECT 1 FROM contact_invite_live_registry
            WHERE inviteId = :inviteId
              AND walletAddress = :walletAddress
              AND state = 'active'
              AND expiresAtMillis > :nowMillis
            LIMIT 1
        )
        """,
    )
    /**
     * A row is active only while expiresAtMillis is strictly after nowMillis. A row expiring exactly at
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
        SET expiresAtMillis = :expiresAtMillis, updatedAtMillis = :updatedAtMillis
        WHERE inviteId = :inviteId
          AND walletAddress = :walletAddress
          AND state = 'active'
        """,
    )
    /**
     * Does not check expiresAtMillis, so it can still extend an active row that has passed its expiry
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
            peerAddress = :peerAddress,
            conversationId = :conversationId,
            completedAtMillis = :completedAtMillis,
            updatedAtMillis = :completedAtMillis
        WHERE inviteId = :inviteId
          AND walletAddress = :walletAddress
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
        WHERE walletAddress = :walletAddress AND state = 'completed'
        ORDER BY completedAtMillis ASC, inviteId ASC
        """,
    )
    /**
     * Oldest completion first, with inviteId breaking ties between equal timestamps.
     */
    fun observeCompleted(walletAddress: String): Flow<List<ContactInviteLiveRegistryEntity>>

    @Query(
        """
        UPDATE contact_invite_live_registry
        SET state = 'consumed', consumedAtMillis = COALESCE(consumedAtMillis, :nowMillis), updatedAtMillis = :nowMillis
        WHERE inviteId = :inviteId
          AND walletAddress = :walletAddress
          AND state = 'completed'
          AND completedAtMillis IS NOT NULL
          AND completedAtMillis > :oldestCompletionMillis
        """,
    )
    /**
     * COALESCE keeps the first consumedAtMillis. A completion at exactly oldestCompletionMillis is not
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
        SET state = 'expired', updatedAtMillis = :nowMillis
        WHERE (state = 'active' AND expiresAtMillis <= :nowMillis)
           OR (state = 'completed' AND (completedAtMillis IS NULL OR completedAtMillis <= :oldestCompletionMillis))
        """,
    )
    /**
     * Consumed rows are never touched. A completed row with no completedAtMillis always expires.
     */
    suspend fun expireUnfinished(
        nowMillis: Long,
        oldestCompletionMillis: Long,
    ): Int

    @Query("DELETE FROM contact_invite_live_registry")
    suspend fun clearAll(): Int
}
