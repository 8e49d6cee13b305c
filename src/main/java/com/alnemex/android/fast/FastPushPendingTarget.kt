/*
 * Holds one watch source with a wallet and its alias list; visible only inside this module.
 */
package com.alnemex.android.fast

internal data class FastPushPendingTarget(
    val source: FastReceiveWatchSource,
    val wallet: String,
    val aliases: List<String>,
)
