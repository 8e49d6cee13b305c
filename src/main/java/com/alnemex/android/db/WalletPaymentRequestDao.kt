/*
 * Reads and changes rows of wallet_payment_requests, each found by walletRootId, direction and
 * identityAddress plus either requestId or nonce. State changes go through guarded updates:
 * 'accepted' to 'reserved', 'reserved' back to 'accepted', and 'reserved' to
 * 'paid_waiting_explorer'. Each update returns how many rows changed, so 0 means the row is
 * missing or not in the needed state and nothing was written.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WalletPaymentRequestDao {
    /**
     * With ABORT, inserting a row whose key, or whose nonce under the same root, direction and
     * identity, already exists throws instead of replacing it.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(request: WalletPaymentRequestEntity)

    /**
     * True when at least one row of any direction or state exists under the root.
     */
    @Query(
        "SELECT COUNT(*) > 0 FROM wallet_payment_requests " +
            "WHERE walletRootId = :walletRootId"
    )
    suspend fun hasRequestForRoot(walletRootId: String): Boolean

    @Query(
        "DELETE FROM wallet_payment_requests " +
            "WHERE walletRootId = :walletRootId"
    )
    /**
     * Returns the number of rows removed, which is 0 when the root had none.
     */
    suspend fun deleteForRoot(walletRootId: String): Int

    @Query(
        "SELECT * FROM wallet_payment_requests " +
            "WHERE walletRootId = :walletRootId AND direction = :direction " +
            "AND identityAddress = :identityAddress AND requestId = :requestId"
    )
    suspend fun get(
        walletRootId: String,
        direction: String,
        identityAddress: String,
        requestId: String
    ): WalletPaymentRequestEntity?

    @Query(
        "SELECT * FROM wallet_payment_requests " +
            "WHERE walletRootId = :walletRootId AND direction = :direction " +
            "AND identityAddress = :identityAddress AND nonce = :nonce"
    )
    /**
     * The unique nonce index allows at most one match, so a single nullable result is enough.
     */
    suspend fun getByNonce(
        walletRootId: String,
        direction: String,
        identityAddress: String,
        nonce: String
    ): WalletPaymentRequestEntity?

    @Query(
        "UPDATE wallet_payment_requests " +
            "SET state = 'reserved', updatedAtMillis = :updatedAtMillis " +
            "WHERE walletRootId = :walletRootId AND direction = :direction " +
            "AND identityAddress = :identityAddress AND requestId = :requestId " +
            "AND state = 'accepted'"
    )
    suspend fun reserveIfAccepted(
        walletRootId: String,
        direction: String,
        identityAddress: String,
        requestId: String,
        updatedAtMillis: Long
    ): Int

    @Query(
        "UPDATE wallet_payment_requests " +
            "SET state = 'accepted', updatedAtMillis = :updatedAtMillis " +
            "WHERE walletRootId = :walletRootId AND direction = :direction " +
            "AND identityAddress = :identityAddress AND requestId = :requestId " +
            "AND state = 'reserved'"
    )
    suspend fun releaseIfReserved(
        walletRootId: String,
        direction: String,
        identityAddress: String,
        requestId: String,
        updatedAtMillis: Long
    ): Int

    @Query(
        "UPDATE wallet_payment_requests " +
            "SET state = 'paid_waiting_explorer', paidTxId = :txId, " +
            "paidAtMillis = :paidAtMillis, updatedAtMillis = :paidAtMillis " +
            "WHERE walletRootId = :walletRootId AND direction = :direction " +
            "AND identityAddress = :identityAddress AND requestId = :requestId " +
            "AND state = 'reserved'"
    )
    /**
     * Matches only 'reserved' rows, so an 'accepted' row must be reserved first; updatedAtMillis
     * is set to the same value as paidAtMillis.
     */
    suspend fun markPaidIfOpen(
        walletRootId: String,
        direction: String,
        identityAddress: String,
        requestId: String,
        txId: String,
        paidAtMillis: Long
    ): Int
}
