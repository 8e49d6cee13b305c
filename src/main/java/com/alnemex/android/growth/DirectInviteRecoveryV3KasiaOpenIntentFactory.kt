/*
 * Builds a Kasia open intent from a validated candidate, returning null at the first failed check
 * instead of throwing. The planner's effect intent must exist, must ask for a raw transaction then
 * a receipt before bootstrap decrypt, and must have a coherent digest, and the record must have
 * the Owner role. Next, the transport's plaintext wrapper must validate as Verified against its
 * inner payload. Finally, the owner handoff bytes must equal that same inner payload.
 */
package com.alnemex.android.growth

internal object DirectInviteRecoveryV3KasiaOpenIntentFactory {
    fun create(
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        gates: DirectInviteRecoveryV3EffectiveGateDecision,
        observation: DirectInviteRecoveryV3PlannerObservation,
    ): DirectInviteRecoveryV3KasiaOpenIntent? {
        val intent = DirectInviteRecoveryV3RecoveryPlanner.effectIntent(candidate, gates, observation) ?: return null
        if (intent.action != DirectInviteRecoveryV3PlanAction.RawTransactionThenReceiptBeforeBootstrapDecrypt ||
            candidate.record.role != DirectInviteRecoveryV3Role.Owner ||
            !intent.hasCoherentDigest()) {
            return null
        }
        val transport = candidate.record.handoffTransport ?: return null
        val exactInner = DirectInviteRecoveryV3ExactWire(transport.innerPayload())
        if (DirectInviteRecoveryV3PlaintextWrapperValidator.validateExact(
                transport.plaintextWrapper.exactBytes(), exactInner,
            ) !is DirectInviteRecoveryV3WrapperValidationResult.Verified) {
            return null
        }
        val ownerHandoff = candidate.record.ownerHandoff ?: return null
        val ownerBytes = ownerHandoff.exactBytes() ?: return null
        // contentEquals compares the bytes themselves, whereas == on a ByteArray would compare
        // only references.
        if (!ownerBytes.contentEquals(exactInner.exactBytes())) return null
        // Passing the shared provenance marker here is what makes isPlannerProduced return true on
        // the result.
        return DirectInviteRecoveryV3KasiaOpenIntent(
            recordId = candidate.record.recordId,
            recordRevision = candidate.record.recordRevision,
            expectedVaultRevision = candidate.expectedVaultRevision,
            canonicalRecordSha256 = candidate.canonicalRecordSha256,
            planDigestSha256 = intent.planDigestSha256,
            authority = candidate.authority,
            expectedFullAlias = transport.expectedFullAlias,
            exactOuterWire = transport.outerPayloadWire,
            exactWrapperWire = transport.plaintextWrapper,
            exactInnerWire = exactInner,
            provenance = DIRECT_INVITE_D5_KASIA_OPEN_PROVENANCE,
        )
    }
}
