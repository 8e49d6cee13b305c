/*
 * Holds per-category sums over the address snapshots that are included in the overview, and Empty
 * supplies the all-zero value.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceKnownTotals(
  val knownTotalSompi: SompiAmount,
  val knownNonCoinbaseSompi: SompiAmount,
  val knownCoinbaseSompi: SompiAmount
) {
  companion object {
    val Empty = WalletBalanceKnownTotals(
      knownTotalSompi = SompiAmount.Zero,
      knownNonCoinbaseSompi = SompiAmount.Zero,
      knownCoinbaseSompi = SompiAmount.Zero
    )

    fun fromSnapshots(snapshots: Iterable<WalletBalanceAddressSnapshot>): WalletBalanceKnownTotals {
      var total = SompiAmount.Zero
      var nonCoinbase = SompiAmount.Zero
      var coinbase = SompiAmount.Zero
      // Excluded snapshots are skipped, so an empty or fully excluded input returns all zeros. An
      // included snapshot with a null amount makes requireNotNull throw. Each running sum goes
      // through checkedAdd tagged SourceInconsistent, so failures on these totals are classed as
      // source inconsistency rather than a malformed response.
      snapshots.filter { it.isIncludedInOverview }.forEach { snapshot ->
        total = SompiAmount.checkedAdd(
          total.value,
          requireNotNull(snapshot.totalSompi).value,
          WalletBalanceFailureClass.SourceInconsistent
        )
        nonCoinbase = SompiAmount.checkedAdd(
          nonCoinbase.value,
          requireNotNull(snapshot.nonCoinbaseSompi).value,
          WalletBalanceFailureClass.SourceInconsistent
        )
        coinbase = SompiAmount.checkedAdd(
          coinbase.value,
          requireNotNull(snapshot.coinbaseSompi).value,
          WalletBalanceFailureClass.SourceInconsistent
        )
      }
      return WalletBalanceKnownTotals(total, nonCoinbase, coinbase)
    }
  }
}
