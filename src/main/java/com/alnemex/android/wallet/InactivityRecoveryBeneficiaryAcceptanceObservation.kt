/*
 * Models the four outcomes of checking a beneficiary transaction's chain acceptance; only Accepted
 * carries an acceptance record.
 */
package com.alnemex.android.wallet

sealed interface InactivityRecoveryBeneficiaryAcceptanceObservation {
    data class Accepted(
        val acceptance: InactivityRecoveryBeneficiaryChainAcceptance
    ) : InactivityRecoveryBeneficiaryAcceptanceObservation

    data object Missing : InactivityRecoveryBeneficiaryAcceptanceObservation

    data object Reorged : InactivityRecoveryBeneficiaryAcceptanceObservation

    data object Rejected : InactivityRecoveryBeneficiaryAcceptanceObservation
}
