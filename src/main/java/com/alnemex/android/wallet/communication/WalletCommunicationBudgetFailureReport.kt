/*
 * Carries the failure code inside a Failed result.
 */
package com.alnemex.android.wallet.communication

data class WalletCommunicationBudgetFailureReport(
    val code: WalletCommunicationBudgetFailureCode
)
