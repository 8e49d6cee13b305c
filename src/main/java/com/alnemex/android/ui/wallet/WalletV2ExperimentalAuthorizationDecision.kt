package com.alnemex.android.ui.wallet

/** Pure policy result of the experimental authorization check. */
enum class WalletV2ExperimentalAuthorizationDecision {
    /**
     * There is no allow value: callers either authenticate or are refused.
     */
    RequireAuthentication,
    Deny
}
