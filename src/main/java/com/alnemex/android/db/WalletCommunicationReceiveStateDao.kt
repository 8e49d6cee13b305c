/*
 * Room access for the per-root communication receive state, a single row holding the current
 * address, an optional grace address with its deadline, and a sequence. Each UPDATE is a
 * compare-and-set: it names the values the caller last read and returns the rows changed. A result
 * of 0 means the row differed, and the caller can reread it with get.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WalletCommunicationReceiveStateDao {
    /**
     * ABORT makes this throw if the root already has a row, or if the currentAddress is already
     * held by another root.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(state: WalletCommunicationReceiveStateEntity)

    @Query(
        "SELECT * FROM wallet_communication_receive_state " +
            "WHERE walletRootId = :walletRootId LIMIT 1"
    )
    /**
     * walletRootId is the primary key, so at most one row exists.
     */
    suspend fun get(walletRootId: String): WalletCommunicationReceiveStateEntity?

    @Query(
        "UPDATE wallet_communication_receive_state " +
            "SET currentAddress = :newAddress, graceAddress = :currentAddress, graceUntilMillis = :graceUntilMillis, " +
            "sequence = :nextSequence, updatedAtMillis = :updatedAtMillis " +
            "WHERE walletRootId = :walletRootId AND currentAddress = :currentAddress " +
            "AND sequence = :currentSequence AND updatedAtMillis = :currentUpdatedAtMillis"
    )
    /**
     * Moves currentAddress into graceAddress and installs newAddress, overwriting any earlier
     * grace entry. For example, after reading sequence 4 at time T, pass currentSequence 4,
     * nextSequence 5 and currentUpdatedAtMillis T.
     */
    suspend fun rotateIfCurrent(
        walletRootId: String,
        currentAddress: String,
        newAddress: String,
        currentSequence: Long,
        nextSequence: Long,
        currentUpdatedAtMillis: Long,
        graceUntilMillis: Long,
        updatedAtMillis: Long
    ): Int

    @Query(
        "UPDATE wallet_communication_receive_state " +
            "SET graceAddress = NULL, graceUntilMillis = NULL " +
            "WHERE walletRootId = :walletRootId AND currentAddress = :currentAddress " +
            "AND graceAddress = :graceAddress AND graceUntilMillis = :graceUntilMillis " +
            "AND sequence = :sequence"
    )
    /**
     * Drops the grace entry only while current, grace, deadline and sequence are all unchanged.
     * The query never compares graceUntilMillis with the clock, so the caller decides when the
     * grace period has expired.
     */
    suspend fun clearExpiredGrace(
        walletRootId: String,
        currentAddress: String,
        graceAddress: String,
        graceUntilMillis: Long,
        sequence: Long
    ): Int

    @Query(
        "SELECT EXISTS(" +
            "SELECT 1 FROM wallet_communication_receive_state WHERE walletRootId = :walletRootId" +
            ")"
    )
    suspend fun hasStateForRoot(walletRootId: String): Boolean

    /**
     * Returns 0 or 1, because walletRootId is the primary key.
     */
    @Query("DELETE FROM wallet_communication_receive_state WHERE walletRootId = :walletRootId")
    suspend fun deleteForRoot(walletRootId: String): Int
}
