/*
 * Suspending boundary that sends a validated beneficiary submission and reports its outcome.
 */
package com.alnemex.android.wallet

interface InactivityRecoveryBeneficiarySubmitPort {
    suspend fun submit(submission: InactivityRecoveryBeneficiarySubmissionRequest): InactivityRecoveryBeneficiarySubmitOutcome
}
