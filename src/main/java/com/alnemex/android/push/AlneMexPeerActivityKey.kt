/*
 * Identifies activity per local wallet and peer; equality uses both addresses.
 */
package com.alnemex.android.push

data class AlneMexPeerActivityKey(
    val localWalletAddress: String,
    val peerAddress: String,
)
