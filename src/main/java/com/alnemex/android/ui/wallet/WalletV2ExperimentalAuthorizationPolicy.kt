package com.alnemex.android.ui.wallet

/** Fail-closed mapping from explicit, observable facts to an authorization requirement. */
object WalletV2ExperimentalAuthorizationPolicy {
    /**
     * generalProtectionEnabled is not read; a missing authorizer or an insecure device alone
     * yields Deny.
     */
    fun resolve(
        context: WalletV2ExperimentalAuthorizationContext
    ): WalletV2ExperimentalAuthorizationDecision = if (
        context.authorizerAvailable &&
        context.deviceSecure
    ) {
        WalletV2ExperimentalAuthorizationDecision.RequireAuthentication
    } else {
        WalletV2ExperimentalAuthorizationDecision.Deny
    }
}
