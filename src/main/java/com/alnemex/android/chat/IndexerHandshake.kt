/*
 * Immutable handshake record holding the transaction id, sender and receiver addresses, optional
 * block time and payload.
 */
package com.alnemex.android.chat

data class IndexerHandshake(
    val txId: String,
    val sender: String,
    val receiver: String,
    val blockTime: Long?,
    val messagePayload: String?
)
