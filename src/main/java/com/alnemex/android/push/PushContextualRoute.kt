/*
 * Groups a peer address, a receiver address and their alias strings.
 */
package com.alnemex.android.push

data class PushContextualRoute(
    val peerAddress: String,
    val receiverAddress: String,
    val aliases: List<String>,
)
