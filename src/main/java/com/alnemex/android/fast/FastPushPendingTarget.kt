package com.alnemex.android.fast

/**
 * Pairs a watch source with a wallet and its route aliases.
 */
data class FastPushPendingTarget(
    val source: FastReceiveWatchSource,
    val wallet: String,
    val aliases: List<String>,
)
