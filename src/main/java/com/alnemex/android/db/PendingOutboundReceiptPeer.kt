/*
 * Plain result row pairing a conversation and peer with a pending count.
 */
package com.alnemex.android.db

data class PendingOutboundReceiptPeer(
    val conversationId: String,
    val peerAddress: String,
    val pendingCount: Int,
)
