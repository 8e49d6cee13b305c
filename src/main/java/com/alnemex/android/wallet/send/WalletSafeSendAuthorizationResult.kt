/*
 * Reports a safe-send authorization attempt as disabled, authorized with its confirmation, or
 * failed with a code.
 */
package com.alnemex.android.wallet.send

public sealed interface WalletSafeSendAuthorizationResult {
    public data object Disabled : WalletSafeSendAuthorizationResult

    public data class Authorized(
        public val value: WalletSafeSendAuthorizedConfirmation,
    ) : WalletSafeSendAuthorizationResult

    public data class Failure(
        public val code: WalletSafeSendFailureCode,
    ) : WalletSafeSendAuthorizationResult
}
