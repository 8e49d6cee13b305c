/*
 * Suspending lookup that turns an acceptance query into one of the observation outcomes.
 */
package com.alnemex.android.wallet

interface InactivityRecoveryBeneficiaryAcceptancePort {
    suspend fun observe(
        query: InactivityRecoveryBeneficiaryAcceptanceQuery
    ): InactivityRecoveryBeneficiaryAcceptanceObservation
}
