/*
 * Represents the three outcomes of preparing a private send; only Prepared carries a transaction,
 * while Failed carries a failure report.
 */
package com.alnemex.android.wallet.send

sealed interface WalletPrivateSendPreparationResult {
    data object Disabled : WalletPrivateSendPreparationResult

    data class Prepared(
        val value: WalletPrivateSendPreparedTransaction
    ) : WalletPrivateSendPreparationResult

    data class Failed(
        val report: WalletPrivateSendFailureReport
    ) : WalletPrivateSendPreparationResult
}
