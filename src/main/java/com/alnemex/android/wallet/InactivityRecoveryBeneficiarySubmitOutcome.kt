/*
 * Results a submit port can return: a transaction id on success, or double-spend, rejection or
 * unknown status.
 */
package com.alnemex.android.wallet

sealed interface InactivityRecoveryBeneficiarySubmitOutcome {
    data class Submitted(val transactionId: String) : InactivityRecoveryBeneficiarySubmitOutcome
    data object DoubleSpend : InactivityRecoveryBeneficiarySubmitOutcome
    data object Rejected : InactivityRecoveryBeneficiarySubmitOutcome
    data object Unknown : InactivityRecoveryBeneficiarySubmitOutcome
}
