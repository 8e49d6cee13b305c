/*
 * Closed set of runtime availability outcomes, so a when over it can cover every case without an
 * else branch.
 */
package com.alnemex.android.growth

internal sealed interface GrowthRuntimeAvailability {
    data object Untracked : GrowthRuntimeAvailability
    data object Missing : GrowthRuntimeAvailability
    data object Unavailable : GrowthRuntimeAvailability
    /**
     * The authenticated revision and state default to null, so a rejection can be built from its
     * reason alone.
     */
    data class Rejected(
        val reason: GrowthRuntimeConfigRejection,
        val authenticatedRevision: Long? = null,
        val authenticatedState: GrowthRuntimeConfigVerificationResult.AuthenticatedRejectionState? = null,
    ) : GrowthRuntimeAvailability

    data class Active(val revision: Long, val rolloutIncluded: Boolean) : GrowthRuntimeAvailability
}
