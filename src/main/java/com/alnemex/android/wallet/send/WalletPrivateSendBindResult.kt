/*
 * Models the outcome of binding a private-send plan: the feature is off, the plan is bound, or
 * binding failed with a report.
 */
package com.alnemex.android.wallet.send

sealed interface WalletPrivateSendBindResult {
    data object Disabled : WalletPrivateSendBindResult
    data class Bound(val value: WalletPrivateSendBoundPlan) : WalletPrivateSendBindResult

    data class Failed(val report: WalletPrivateSendFailureReport) : WalletPrivateSendBindResult
}
