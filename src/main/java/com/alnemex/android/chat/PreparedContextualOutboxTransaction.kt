/*
 * Ties a signed contextual-message transaction to its outbox row, with the UTXO count and the
 * sender's address and script public key hex.
 */
package com.alnemex.android.chat

import com.alnemex.android.core.NativeSignedContextualMessageTransaction

data class PreparedContextualOutboxTransaction(
    val outboxMessageId: Long,
    val signedTransaction: NativeSignedContextualMessageTransaction,
    val utxoCount: Int,
    val senderAddress: String,
    val senderScriptPublicKeyHex: String,
    val inputReservation: PendingMessageUtxoCache.InputReservation?,
)
