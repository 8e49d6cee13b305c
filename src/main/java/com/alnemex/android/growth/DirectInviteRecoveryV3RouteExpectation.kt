/*
 * Holds the values a recovered direct-invite route must match, together with its own copy of the
 * durable outer wire. The constructor rewraps the caller's wire bytes once, and durableOuterWire()
 * rewraps the held copy on every call, so callers never get the stored wrapper itself.
 * isFactoryProduced checks the provenance object by reference identity.
 */
package com.alnemex.android.growth

internal class DirectInviteRecoveryV3RouteExpectation internal constructor(
    val requestedTransactionId: String,
    val signedClaimantAddress: String,
    val transientContextualSender: String,
    val expectedFullAlias: String,
    val expectedRouteAliasSha256: String,
    val expectedPeerBindingHash: String,
    val recordId: String,
    val recordRevision: Long,
    val expectedVaultRevision: Long,
    val canonicalRecordSha256: String,
    val planDigestSha256: String,
    val authority: DirectInviteRecoveryV3AuthorityGuardContext,
    durableOuterWire: DirectInviteRecoveryV3ExactWire,
    private val provenance: Any,
) {
    // Defensive copy so later changes to the caller's wire don't leak in.
    private val frozenDurableOuterWire = DirectInviteRecoveryV3ExactWire(durableOuterWire.exactBytes())

    /**
     * Each call returns a new DirectInviteRecoveryV3ExactWire built from exactBytes(), so callers
     * do not share one instance.
     */
    fun durableOuterWire(): DirectInviteRecoveryV3ExactWire =
        DirectInviteRecoveryV3ExactWire(frozenDurableOuterWire.exactBytes())

    // Only the factory passes this provenance token.
    val isFactoryProduced: Boolean
        get() = provenance === DIRECT_INVITE_D5_ROUTE_EXPECTATION_PROVENANCE
}
