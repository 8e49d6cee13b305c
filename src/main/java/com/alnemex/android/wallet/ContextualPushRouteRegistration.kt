/*
 * Peer address, receiver address and aliases for one push route.
 */
package com.alnemex.android.wallet

data class ContextualPushRouteRegistration(
    val peerAddress: String,
    val receiverAddress: String,
    val aliases: List<String>,
)
