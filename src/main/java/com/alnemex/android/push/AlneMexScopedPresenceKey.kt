package com.alnemex.android.push

/**
 * Equality covers both addresses, so one peer under different local wallets gives separate keys.
 */
internal data class AlneMexScopedPresenceKey(
    val localWalletAddress: String,
    val peerAddress: String,
)
