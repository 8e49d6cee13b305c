/*
 * Pairs the latest liquidity snapshot, possibly null, with fetch success.
 */
package com.alnemex.android.ui.wallet

internal data class AutoSendRouteLiquidityRefresh(
    val snapshot: AutoSendRouteLiquiditySnapshot?,
    val requestSucceeded: Boolean,
)
