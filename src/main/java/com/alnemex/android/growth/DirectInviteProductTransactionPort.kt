/*
 * Port for a direct invite's transaction steps. It prepares from a wallet and the exact outer wire
 * bytes, submits the prepared transaction, confirms by wallet address, transaction id and wire,
 * and releases.
 */
package com.alnemex.android.growth

import com.alnemex.android.data.StoredWallet

internal interface DirectInviteProductTransactionPort {
    suspend fun prepare(
        wallet: StoredWallet,
        exactOuterWire: ByteArray
    ): DirectInviteProductPrepareResult

    suspend fun submit(
        prepared: DirectInviteProductPreparedTransaction
    ): DirectInviteProductSubmitResult

    suspend fun confirm(
        walletAddress: String,
        transactionId: String,
        exactOuterWire: ByteArray
    ): DirectInviteProductConfirmationResult

    /**
     * This is non-suspending, unlike the other three steps, so it can be called outside a
     * coroutine.
     */
    fun release(prepared: DirectInviteProductPreparedTransaction)
}
