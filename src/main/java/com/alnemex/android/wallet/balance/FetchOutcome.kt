/*
 * Result of one balance fetch: either a fetched snapshot or a failure class.
 */
package com.alnemex.android.wallet.balance

internal sealed interface FetchOutcome {
  data class Success(val snapshot: WalletBalanceFetchedSnapshot) : FetchOutcome
  data class Failure(
    val failureClass: WalletBalanceFailureClass,
  ) : FetchOutcome
}
