/*
 * Represents each outcome of planning a private send as a sealed type, so a when over it must
 * cover all four cases.
 */
package com.alnemex.android.wallet.send

sealed interface WalletPrivateSendPlannerResult {
    data object Disabled : WalletPrivateSendPlannerResult

    data class Failed(
        val report: WalletPrivateSendFailureReport
    ) : WalletPrivateSendPlannerResult

    data class MergeRequired(
        val preview: WalletPrivateSendMergePreview
    ) : WalletPrivateSendPlannerResult

    data class Planned(
        val plan: WalletPrivateSendPlan
    ) : WalletPrivateSendPlannerResult
}
