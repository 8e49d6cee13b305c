/*
 * Models the verification outcome: accepted with the verified config, or rejected with a reason
 * plus, optionally, the revision and state already authenticated.
 */
package com.alnemex.android.growth

internal sealed interface GrowthRuntimeConfigVerificationResult {
    data class Accepted(
        val config: VerifiedGrowthRuntimeConfig,
    ) : GrowthRuntimeConfigVerificationResult

    data class Rejected(
        val reason: GrowthRuntimeConfigRejection,
        val authenticatedRevision: Long? = null,
        val authenticatedState: AuthenticatedRejectionState? = null,
    ) : GrowthRuntimeConfigVerificationResult

    /**
     * Gives the effective gate snapshot and rollout inclusion that go with an authenticated
     * rejection.
     */
    data class AuthenticatedRejectionState(
        val effectiveSnapshot: GrowthGateSnapshot,
        val rolloutIncluded: Boolean,
    )
}
