/*
 * Builds a post-local CAS source only when the validated candidate, the local materialization
 * evidence and an exact local confirmation all agree on wallet, record, revision and hashes. The
 * create method first requires the record's materialization, handoff transport and the candidate's
 * authenticated wallet identity. It then checks the evidence against the expected handle and the
 * candidate, and the confirmation against the evidence. It also recomputes the inbound dedupe hash
 * from the observed transaction. Any absent field or mismatch yields null; a success carries the
 * shared provenance marker, so its isFactoryProduced reports true.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal object DirectInviteRecoveryV3PostLocalCasSourceFactory {
    fun create(
        expectedHandle: ActiveWalletGuardHandle,
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        localEvidence: DirectInviteRecoveryV3LocalMaterializationEvidence,
        confirmation: DirectInviteRecoveryV3LocalConfirmation.Exact
    ): DirectInviteRecoveryV3PostLocalCasSource? {
        val record = candidate.record
        val materialization = record.materialization ?: return null
        val handoffTransport = record.handoffTransport ?: return null
        val authenticatedWalletIdentity = candidate.authenticatedWalletIdentity ?: return null
        // Pending phases must confirm the current revision; later phases an older one with a different hash.
        val pending = record.flowPhase == DirectInviteRecoveryV3FlowPhase.ClaimantAcceptedPendingMaterialization ||
            record.flowPhase == DirectInviteRecoveryV3FlowPhase.OwnerVerified
        // True only for an exact match; for example, a record at revision 7 and a confirmation at
        // revision 7 with the same canonical hash.
        val revision = confirmation.sourceRecordRevision == record.recordRevision &&
            confirmation.sourceCanonicalRecordSha256 == candidate.canonicalRecordSha256
        // Example: a record at revision 8 in ClaimantComplete accepts a confirmation at revision 7
        // with a different hash. A confirmation at revision 8, or one with the same hash, is
        // rejected.
        val terminalRevisionGap = (
            record.flowPhase == DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized ||
                record.flowPhase == DirectInviteRecoveryV3FlowPhase.ClaimantChatOpen ||
                record.flowPhase == DirectInviteRecoveryV3FlowPhase.ClaimantComplete ||
                record.flowPhase == DirectInviteRecoveryV3FlowPhase.OwnerMaterializing ||
                record.flowPhase == DirectInviteRecoveryV3FlowPhase.OwnerComplete
            ) &&
            confirmation.sourceRecordRevision < record.recordRevision &&
            confirmation.sourceCanonicalRecordSha256 != candidate.canonicalRecordSha256
        // The barrier state must be Blocked. A missing observed transaction id or payload hash
        // returns null at once through the elvis returns inside the dedupe call. In the final
        // clause, a pending phase with an older revision is rejected, and a phase in neither list
        // always fails.
        if (!localEvidence.isFactoryProduced() ||
            !localEvidence.authority.matches(expectedHandle) ||
            localEvidence.authority != candidate.authority ||
            localEvidence.walletIdentity != authenticatedWalletIdentity ||
            localEvidence.recordId != record.recordId ||
            localEvidence.recordRevision != record.recordRevision ||
            localEvidence.expectedVaultRevision != candidate.expectedVaultRevision ||
            localEvidence.canonicalRecordSha256 != candidate.canonicalRecordSha256 ||
            confirmation.barrierState != DirectInviteRecoveryV3LocalSnapshotContract.BarrierState.Blocked ||
            confirmation.localContactIdHash != localEvidence.localContactIdHash ||
            confirmation.inboundDedupeHash != localEvidence.inboundDedupeHash ||
            materialization.localContactIdHash != localEvidence.localContactIdHash ||
            DirectInviteRecoveryV3CompletionHashes.inboundDedupe(
                handoffTransport.observedTxId ?: return null,
                handoffTransport.observedPayloadSha256 ?: return null
            ) != localEvidence.inboundDedupeHash ||
            (!(pending && revision) && !terminalRevisionGap)
        ) return null
        return DirectInviteRecoveryV3PostLocalCasSource(
            expectedHandle,
            candidate,
            localEvidence,
            confirmation,
            DIRECT_INVITE_D6_POST_LOCAL_PROVENANCE
        )
    }
}
