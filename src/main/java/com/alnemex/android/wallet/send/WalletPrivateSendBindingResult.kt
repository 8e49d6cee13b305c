/*
 * Outcomes of binding a private send: disabled, failed with a failure report, or bound.
 */
package com.alnemex.android.wallet.send

sealed interface WalletPrivateSendBindingResult {
    data object Disabled : WalletPrivateSendBindingResult

    data class Failed(
        val report: WalletPrivateSendFailureReport,
    ) : WalletPrivateSendBindingResult

    data object Bound : WalletPrivateSendBindingResult
}
