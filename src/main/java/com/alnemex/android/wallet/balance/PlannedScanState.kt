/*
 * Scan state picked for a run, with a flag saying whether it was resumed.
 */
package com.alnemex.android.wallet.balance

internal data class PlannedScanState(
  val state: WalletBalanceScanState,
  val resumed: Boolean,
)
