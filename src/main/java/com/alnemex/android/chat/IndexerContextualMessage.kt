/*
 * Immutable record of one transaction's sender, alias in text and hex form, optional block time
 * and payload.
 */
package com.alnemex.android.chat

data class IndexerContextualMessage(
    val txId: String,
    val sender: String,
    val alias: String,
    val aliasHex: String,
    val blockTime: Long?,
    val messagePayload: String?
)
