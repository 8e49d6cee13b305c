/*
 * The three outcomes of preparing a send: a prepared confirmation, a failure code, or disabled.
 */
package com.alnemex.android.wallet.send

sealed interface WalletSafeSendPreparationResult {
    data class Prepared(
        val value: WalletSafeSendPreparedConfirmation,
    ) : WalletSafeSendPreparationResult

    data class Failure(
        val code: WalletSafeSendFailureCode,
    ) : WalletSafeSendPreparationResult

    data object Disabled : WalletSafeSendPreparationResult
}
