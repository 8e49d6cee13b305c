/*
 * One pending read receipt to send. The target list and key set default to just targetTxId and
 * key, and transport defaults to on-chain.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.SentReadReceiptTransport

internal data class PendingReadReceiptOutboxMarker(
    val targetTxId: String,
    val state: String,
    val key: String,
    val targetTxIds: List<String> = listOf(targetTxId),
    val keys: Set<String> = setOf(key),
    val transport: SentReadReceiptTransport = SentReadReceiptTransport.OnChain
)
