/*
 * Carries one failure code with counts and sompi totals, each zero, and the fingerprint null,
 * unless set.
 */
package com.alnemex.android.wallet.send

data class WalletPrivateSendFailureReport(
  val code: WalletPrivateSendFailureCode,
  val candidateCount: Int = 0,
  val selectedInputCount: Int = 0,
  val requestedAmountSompi: Long = 0L,
  val totalInputSompi: Long = 0L,
  val fingerprint: String? = null,
)
