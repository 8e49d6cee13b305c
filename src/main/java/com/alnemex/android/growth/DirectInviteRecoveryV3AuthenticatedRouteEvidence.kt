package com.alnemex.android.growth

/**
 * Observed evidence from an authenticated D5 route response.
 *
 * This carries no exact wire bytes. [isPolicyProduced] tells whether it was created with the D5 route
 * provenance.
 */
class DirectInviteRecoveryV3AuthenticatedRouteEvidence internal constructor(
    val observedTransactionId: String,
    val observedOuterPayloadSha256: String,
    val observedFullAlias: String,
    val routeAliasSha256: String,
    val peerBindingHash: String,
    private val provenance: Any
) {
    /**
     * Reference identity, not equality: only that exact marker instance counts, so an equal object
     * still yields false.
     */
    val isPolicyProduced: Boolean get() = provenance === DIRECT_INVITE_D5_AUTHENTICATED_ROUTE_PROVENANCE
}
