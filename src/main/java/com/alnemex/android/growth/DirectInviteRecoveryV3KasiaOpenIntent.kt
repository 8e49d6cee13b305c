/*
 * Carries what is needed to open a Kasia record: the record id and revisions, the expected vault
 * revision, two SHA-256 digests, the authority context, the expected alias and three exact wire
 * payloads. Provenance is an opaque object kept private and checked only by reference against a
 * shared marker.
 */
package com.alnemex.android.growth

/** Wire bytes are copied on the way in and out, so the intent stays immutable. */
internal class DirectInviteRecoveryV3KasiaOpenIntent internal constructor(
    val recordId: String,
    val recordRevision: Long,
    val expectedVaultRevision: Long,
    val canonicalRecordSha256: String,
    val planDigestSha256: String,
    val authority: DirectInviteRecoveryV3AuthorityGuardContext,
    val expectedFullAlias: String,
    exactOuterWire: DirectInviteRecoveryV3ExactWire,
    exactWrapperWire: DirectInviteRecoveryV3ExactWire,
    exactInnerWire: DirectInviteRecoveryV3ExactWire,
    private val provenance: Any,
) {
    private val frozenOuter = DirectInviteRecoveryV3ExactWire(exactOuterWire.exactBytes())
    private val frozenWrapper = DirectInviteRecoveryV3ExactWire(exactWrapperWire.exactBytes())
    private val frozenInner = DirectInviteRecoveryV3ExactWire(exactInnerWire.exactBytes())

    fun exactOuterWire(): DirectInviteRecoveryV3ExactWire =
        DirectInviteRecoveryV3ExactWire(frozenOuter.exactBytes())

    fun exactWrapperWire(): DirectInviteRecoveryV3ExactWire =
        DirectInviteRecoveryV3ExactWire(frozenWrapper.exactBytes())

    fun exactInnerWire(): DirectInviteRecoveryV3ExactWire =
        DirectInviteRecoveryV3ExactWire(frozenInner.exactBytes())

    /**
     * This uses reference identity (===) rather than ==. Only the exact marker instance passes,
     * not an object that merely compares equal to it.
     */
    fun isPlannerProduced(): Boolean = provenance === DIRECT_INVITE_D5_KASIA_OPEN_PROVENANCE
}
