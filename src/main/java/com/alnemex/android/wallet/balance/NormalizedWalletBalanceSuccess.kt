/*
 * Balance in sompi split into coinbase and non-coinbase amounts, plus UTXO count.
 */
package com.alnemex.android.wallet.balance

internal data class NormalizedWalletBalanceSuccess(
  val totalSompi: SompiAmount,
  val nonCoinbaseSompi: SompiAmount,
  val coinbaseSompi: SompiAmount,
  val utxoCount: Long,
)
