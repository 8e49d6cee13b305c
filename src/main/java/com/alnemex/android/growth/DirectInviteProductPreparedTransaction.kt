package com.alnemex.android.growth

import com.alnemex.android.chat.PendingMessageUtxoCache
import com.alnemex.android.core.NativeSignedContextualMessageTransaction

/**
 * A signed, not yet submitted transaction carrying the exact outer wire as payload, with the
 * inputs reserved for it.
 */
internal class DirectInviteProductPreparedTransaction(
    val transactionId: String,
    val senderAddress: String,
    val exactOuterWire: ByteArray,
    val signedTransaction: NativeSignedContextualMessageTransaction,
    val reservation: PendingMessageUtxoCache.InputReservation,
)
