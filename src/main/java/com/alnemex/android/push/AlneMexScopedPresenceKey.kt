/*
 * Bundles a local wallet address and peer address into one value-equal key.
 */
package com.alnemex.android.push

data class AlneMexScopedPresenceKey(
    val localWalletAddress: String,
    val peerAddress: String,
)
