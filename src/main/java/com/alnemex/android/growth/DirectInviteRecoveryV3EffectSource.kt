/*
 * Holds the inputs for one recovery effect and checks whether they form a coherent create-recovery
 * source. The wire is rewrapped when the source is built and again on each read. Provenance is
 * compared by reference, so a source whose provenance is not that exact instance fails both
 * checks.
 */
package com.alnemex.android.growth

class DirectInviteRecoveryV3EffectSource(
    val action: DirectInviteRecoveryV3PlanAction,
    val recordId: String,
    val recordRevision: Long,
    val vaultRevision: Long,
    val authorityGeneration: Long,
    val role: DirectInviteRecoveryV3Role,
    val canonicalRecordSha256: String,
    val planDigestSha256: String,
    val requiredGate: DirectInviteRecoveryV3EffectGate,
    val expectedFullAlias: String?,
    val encryptedInviteSlug: String?,
    val outerPayloadSha256: String?,
    exactWire: DirectInviteRecoveryV3ExactWire,
    val preparedTransactionId: String?,
    private val provenance: Any,
) {
    // Own copy, so later changes to the caller's wire don't reach this source
    private val frozenExactWire: DirectInviteRecoveryV3ExactWire = DirectInviteRecoveryV3ExactWire(
        exactWire.exactBytes(),
    )

    /**
     * Builds a new wrapper over the frozen bytes on every call instead of handing out the stored
     * instance.
     */
    fun exactWire(): DirectInviteRecoveryV3ExactWire = DirectInviteRecoveryV3ExactWire(frozenExactWire.exactBytes())
    /**
     * Uses `===`, so an equal but different object still reports false.
     */
    val isPipelineProduced: Boolean
        get() = provenance === DIRECT_INVITE_D5_EFFECT_SOURCE_PROVENANCE
    /**
     * True only for a sender create-by-request-ID action under the Create gate with no slug,
     * transaction, payload hash or alias. Revisions may be zero, but the generation must be
     * positive. Both hashes must be 64 lowercase hex characters, and the wire must be 1 to 131072
     * bytes long, so 0 or 131073 bytes fails.
     */
    val isCoherentDurableCreateRecoverySource: Boolean
        get() = isPipelineProduced &&
            action == DirectInviteRecoveryV3PlanAction.CreateQueryByRequestID &&
            requiredGate == DirectInviteRecoveryV3EffectGate.Create &&
            role == DirectInviteRecoveryV3Role.Sender &&
            encryptedInviteSlug == null &&
            preparedTransactionId == null &&
            outerPayloadSha256 == null &&
            expectedFullAlias == null &&
            recordRevision >= 0 &&
            vaultRevision >= 0 &&
            authorityGeneration > 0 &&
            SHA256.matches(canonicalRecordSha256) &&
            SHA256.matches(planDigestSha256) &&
            frozenExactWire.exactBytes().isNotEmpty() &&
            frozenExactWire.exactBytes().size <= 131072

    private companion object {
        /**
         * Anchored and lowercase only, so an uppercase hex digest fails.
         */
        val SHA256 = Regex("^[0-9a-f]{64}$")
    }
}
