package com.alnemex.android.wallet.balance

internal data class WalletBalanceKnownTotals(
  val knownTotalSompi: SompiAmount,
  val knownNonCoinbaseSompi: SompiAmount,
  val knownCoinbaseSompi: SompiAmount
) {
  companion object {
    val Empty = WalletBalanceKnownTotals(
      knownTotalSompi = SompiAmount.zero,
      knownNonCoinbaseSompi = SompiAmount.zero,
      knownCoinbaseSompi = SompiAmount.zero
    )

    fun fromSnapshots(snapshots: Iterable<WalletBalanceAddressSnapshot>): WalletBalanceKnownTotals {
      var total = SompiAmount.zero
      var nonCoinbase = SompiAmount.zero
      var coinbase = SompiAmount.zero
      // Only snapshots included in the overview count, and each must carry all three amounts or
      // requireNotNull throws. An empty input gives the same zeros as Empty.
      snapshots.filter { it.isIncludedInOverview }.forEach { snapshot ->
        total = SompiAmount.checkedAdd(
          total,
          requireNotNull(snapshot.totalSompi),
          WalletBalanceFailureClass.SourceInconsistent
        )
        // Overflow here is classified SourceInconsistent, not MalformedResponse.
        nonCoinbase = SompiAmount.checkedAdd(
          nonCoinbase,
          requireNotNull(snapshot.nonCoinbaseSompi),
          WalletBalanceFailureClass.SourceInconsistent
        )
        coinbase = SompiAmount.checkedAdd(
          coinbase,
          requireNotNull(snapshot.coinbaseSompi),
          WalletBalanceFailureClass.SourceInconsistent
        )
      }
      return WalletBalanceKnownTotals(total, nonCoinbase, coinbase)
    }
  }
}
