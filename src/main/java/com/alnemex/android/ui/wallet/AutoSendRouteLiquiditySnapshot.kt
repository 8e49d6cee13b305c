/*
 * Holds one check's result, time, empty streak and signal generation.
 */
package com.alnemex.android.ui.wallet

internal data class AutoSendRouteLiquiditySnapshot(
    val hasSpendableKas: Boolean,
    val checkedAtMillis: Long,
    val emptyRuns: Int,
    val refreshedSignalGeneration: Long,
)
