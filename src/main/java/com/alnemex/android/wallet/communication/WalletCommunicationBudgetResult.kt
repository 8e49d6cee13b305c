/*
 * Sealed result of a communication budget check: an assessment, a legacy-compatibility or disabled
 * outcome, or a failure report.
 */
package com.alnemex.android.wallet.communication

sealed interface WalletCommunicationBudgetResult {
    data class Assessed(
        val assessment: WalletCommunicationBudgetAssessment,
    ) : WalletCommunicationBudgetResult

    data object LegacyCompatibility : WalletCommunicationBudgetResult

    data object Disabled : WalletCommunicationBudgetResult

    data class Failed(
        val report: WalletCommunicationBudgetFailureReport,
    ) : WalletCommunicationBudgetResult
}
