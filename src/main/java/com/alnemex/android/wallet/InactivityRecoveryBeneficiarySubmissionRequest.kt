/*
 * Bundles what a beneficiary submission needs and refuses construction unless the candidate is
 * single-attempt, non-orphan, keyless, attested, chain-bound, ready and excludes mainnet. It also
 * requires a fresh evidence recheck. allowOrphan and maxAttempts read through to the candidate on
 * each access.
 */
package com.alnemex.android.wallet

class InactivityRecoveryBeneficiarySubmissionRequest(
    val candidate: InactivityRecoverySubmissionCandidateV1,
    val request: InactivityRecoveryChainBindingRequestV1,
    val selectedBeneficiary: InactivityRecoveryBeneficiaryMatchV1,
    val authenticatedEvidence: AuthenticatedInactivityRecoveryChainBindingEvidenceV1,
    val requestedAtMillis: Long,
) {
    val allowOrphan: Boolean
        get() = candidate.allowOrphan
    val maxAttempts: Int
        get() = candidate.maximumSubmitAttempts

    init {
        require(requestedAtMillis > 0L)
        require(!allowOrphan)
        require(maxAttempts == 1)
        require(candidate.requiresFreshEvidenceRecheck)
        require(candidate.nativePackageAttested)
        require(candidate.chainBindingVerified)
        require(candidate.submissionReady)
        require(candidate.keyless)
        require(!candidate.mainnetAllowed)
    }
}
