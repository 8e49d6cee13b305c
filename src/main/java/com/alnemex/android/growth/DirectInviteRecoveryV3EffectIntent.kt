/*
 * Carries one planned recovery effect together with the record, vault and authority context it was
 * planned against. The exact source wire is rewrapped in a new wire object at construction and
 * again on each read, so the stored object is never handed out. hasCoherentDigest accepts the
 * intent only when it came from the planner, its gate equals the action's required gate, and its
 * digest recomputes from its fields.
 */
package com.alnemex.android.growth

class DirectInviteRecoveryV3EffectIntent(
    val action: DirectInviteRecoveryV3PlanAction,
    val recordId: String,
    val recordRevision: Long,
    val expectedVaultRevision: Long,
    val role: DirectInviteRecoveryV3Role,
    val canonicalRecordSha256: String,
    val requiredGate: DirectInviteRecoveryV3EffectGate,
    val encryptedInviteSlug: String?,
    val preparedTransactionId: String?,
    val outerPayloadSha256: String?,
    val expectedFullAlias: String?,
    val planDigestSha256: String,
    val authority: DirectInviteRecoveryV3AuthorityGuardContext,
    exactSource: DirectInviteRecoveryV3ExactWire,
    private val provenance: Any
) {
    private val frozenExactSource = DirectInviteRecoveryV3ExactWire(exactSource.exactBytes())
    fun exactSource(): DirectInviteRecoveryV3ExactWire = DirectInviteRecoveryV3ExactWire(frozenExactSource.exactBytes())
    // Identity check against the planner's provenance token.
    fun isPlannerProduced(): Boolean = provenance === DIRECT_INVITE_D5_PLANNER_PROVENANCE
    /**
     * The checks short-circuit, so an intent not made by the planner fails before the digest is
     * recomputed.
     */
    fun hasCoherentDigest(): Boolean = isPlannerProduced() &&
        requiredGate == action.requiredEffectGate() &&
        planDigestSha256 == effectIntentDigest(
            action, recordId, recordRevision, expectedVaultRevision, role, canonicalRecordSha256,
            frozenExactSource.wireSha256, encryptedInviteSlug, preparedTransactionId,
            outerPayloadSha256, expectedFullAlias, authority
        )
}
