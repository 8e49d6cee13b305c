/*
 * Names a cached output by transaction id and output index.
 */
package com.alnemex.android.wallet.balance

internal data class CachedOutpoint(
  val transactionId: String,
  val outputIndex: Long,
) {
  /**
   * Orders by transaction id as a string first, then by index, so ("a", 2) is after ("a", 1), and
   * equal outpoints give false.
   */
  fun isStrictlyAfter(other: CachedOutpoint): Boolean =
    transactionId > other.transactionId ||
      (transactionId == other.transactionId && outputIndex > other.outputIndex)
}
