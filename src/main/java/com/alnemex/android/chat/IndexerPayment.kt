/*
 * Carries one payment's fields into the ingestor; sender, amount, message, block time and payload
 * may be null.
 */
package com.alnemex.android.chat

data class IndexerPayment(
    val txId: String,
    val sender: String?,
    val receiver: String,
    val amount: Long?,
    val message: String?,
    val blockTime: Long?,
    val messagePayload: String?,
)
