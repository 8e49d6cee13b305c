/*
 * Immutable pair of a peer address and a conversation id.
 */
package com.alnemex.android.fast

data class FastInboundIdentityMaterializationRoute(
    val peerAddress: String,
    val conversationId: String,
)
