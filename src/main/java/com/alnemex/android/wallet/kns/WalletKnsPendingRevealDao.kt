/*
 * Room queries over the kns_pending_reveal table. Updates and deletes match on the expected state
 * and updated_at_millis as well as the handle, which makes them optimistic checks: a returned
 * count of 0 means the row changed or vanished since it was read. The listing queries order by a
 * timestamp and then recovery_handle, so rows with equal timestamps still come back in a stable
 * order.
 */
package com.alnemex.android.wallet.kns

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WalletKnsPendingRevealDao {
    @Query("SELECT COUNT(*) FROM kns_pending_reveal")
    suspend fun count(): Int

    /**
     * With ABORT, a conflicting insert fails instead of replacing the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: WalletKnsPendingRevealEntity): Long

    @Query(
        """
        UPDATE kns_pending_reveal
        SET state = :newState, recovery_expires_at_millis = :newRecoveryExpiresAtMillis,
            updated_at_millis = :newUpdatedAtMillis, encrypted_payload = :newEncryptedPayload
        WHERE recovery_handle = :recoveryHandle
            AND state = :expectedState AND updated_at_millis = :expectedUpdatedAtMillis
        """,
    )
    /**
     * Returns the number of rows changed; pass the state and updated_at_millis last read from the
     * row.
     */
    suspend fun transition(
        recoveryHandle: String,
        expectedState: String,
        expectedUpdatedAtMillis: Long,
        newState: String,
        newRecoveryExpiresAtMillis: Long,
        newUpdatedAtMillis: Long,
        newEncryptedPayload: ByteArray,
    ): Int

    @Query("SELECT * FROM kns_pending_reveal WHERE recovery_handle = :recoveryHandle")
    suspend fun record(recoveryHandle: String): WalletKnsPendingRevealEntity?

    @Query(
        """
        SELECT * FROM kns_pending_reveal
        WHERE recovery_expires_at_millis <= :atMillis
        ORDER BY recovery_expires_at_millis ASC, recovery_handle ASC
        LIMIT :maximumRows
        """,
    )
    /**
     * Returns rows whose expiry is at or before atMillis, soonest expiry first, capped at
     * maximumRows.
     */
    suspend fun expiredRecords(atMillis: Long, maximumRows: Int): List<WalletKnsPendingRevealEntity>

    @Query(
        """
        SELECT * FROM kns_pending_reveal
        WHERE state = :state
        ORDER BY created_at_millis ASC, recovery_handle ASC
        LIMIT :maximumRows
        """,
    )
    suspend fun recordsInState(state: String, maximumRows: Int): List<WalletKnsPendingRevealEntity>

    @Query(
        """
        SELECT * FROM kns_pending_reveal
        WHERE state IN (:stagedState, :commitAcceptedState)
        ORDER BY created_at_millis ASC, recovery_handle ASC
        LIMIT :maximumRows
        """,
    )
    /**
     * Returns rows in either of the two passed states, oldest first, as a single bounded batch.
     */
    suspend fun recoveryCandidates(
        stagedState: String,
        commitAcceptedState: String,
        maximumRows: Int,
    ): List<WalletKnsPendingRevealEntity>

    @Query(
        """
        DELETE FROM kns_pending_reveal
        WHERE recovery_handle = :recoveryHandle
            AND state = :expectedState AND updated_at_millis = :expectedUpdatedAtMillis
        """,
    )
    /**
     * Uses the same guard as transition, so a row modified since it was read is left in place and
     * 0 is returned.
     */
    suspend fun deleteExact(
        recoveryHandle: String,
        expectedState: String,
        expectedUpdatedAtMillis: Long,
    ): Int

    @Query(
        "SELECT COUNT(*) FROM kns_pending_reveal WHERE " +
            "LENGTH(encrypted_payload) > :maximumBytes",
    )
    /**
     * SQLite's LENGTH on a blob counts bytes, so this is comparable to a byte limit.
     */
    suspend fun oversizedEncryptedPayloadCount(maximumBytes: Int): Int

    /**
     * Reads every row with no limit.
     */
    @Query("SELECT * FROM kns_pending_reveal")
    suspend fun allBackupRecords(): List<WalletKnsPendingRevealEntity>
}
