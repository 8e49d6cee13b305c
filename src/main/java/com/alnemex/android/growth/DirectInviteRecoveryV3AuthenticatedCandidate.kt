package com.alnemex.android.growth

/**
 * Candidate outcome after the authenticated route has been opened.
 */
internal sealed interface DirectInviteRecoveryV3AuthenticatedCandidate {
    class Decoded(val record: DirectInviteRecoveryV3Record) : DirectInviteRecoveryV3AuthenticatedCandidate

    /**
     * Structural rejection; evidence is optional here, unlike RouteRejected, where it is always
     * present.
     */
    class Rejected(
        val failure: DirectInviteRecoveryV3AuthenticatedStructuralFailure,
        val authenticatedSafeEvidence: DirectInviteRecoveryV3SecurityEvidence? = null
    ) : DirectInviteRecoveryV3AuthenticatedCandidate

    /**
     * Rejected because of the route, carrying the authenticated evidence that led to it.
     */
    class RouteRejected(
        val reason: DirectInviteRecoveryV3SecurityReason,
        val authenticatedSafeEvidence: DirectInviteRecoveryV3SecurityEvidence
    ) : DirectInviteRecoveryV3AuthenticatedCandidate
}
