/*
 * Three outcomes of an admission: disabled, admitted with the recipient admission, or failed with
 * a code; being sealed, a `when` over it must handle all three.
 */
package com.alnemex.android.wallet.send

sealed interface WalletSafeSendAdmissionResult {
    data object Disabled : WalletSafeSendAdmissionResult

    data class Admitted(
        val admission: WalletSafeSendRecipientAdmission,
    ) : WalletSafeSendAdmissionResult

    data class Failure(
        val code: WalletSafeSendFailureCode,
    ) : WalletSafeSendAdmissionResult
}
