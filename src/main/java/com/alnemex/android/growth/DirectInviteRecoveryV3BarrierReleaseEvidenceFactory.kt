/*
 * Builds the barrier-release evidence for a direct-invite recovery record from three inputs: a
 * validated candidate, the local materialization evidence and an exact local confirmation. It
 * returns null as soon as any required field is missing or any cross-check fails, so a non-null
 * result means all three inputs agree. The dedupe hash is recomputed from the observed transport
 * values rather than taken on trust. The revision one above the confirmation's is also checked
 * against the record.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.WalletGuardIdentity

internal object DirectInviteRecoveryV3BarrierReleaseEvidenceFactory {
    fun create(
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        localEvidence: DirectInviteRecoveryV3LocalMaterializationEvidence,
        confirmation: DirectInviteRecoveryV3LocalConfirmation.Exact,
    ): DirectInviteRecoveryV3BarrierReleaseEvidence? {
        val record = candidate.record
        // Each of these early returns needs a field that the release evidence or the checks below
        // depend on; a candidate without an authenticated wallet identity, materialization or
        // observed transport ids yields null.
        val authenticatedWalletIdentity = candidate.authenticatedWalletIdentity ?: return null
        val materialization = record.materialization ?: return null
        val handoffTransport = record.handoffTransport ?: return null
        val transactionIdHex = handoffTransport.observedTxId ?: return null
        val payloadSha256Hex = handoffTransport.observedPayloadSha256 ?: return null
        // Recomputes the inbound dedupe hash from the observed transaction id and payload digest.
        // It must later equal the confirmation's hash, tying the confirmation to the exact
        // transport observation.
        val inboundDedupeHash =
            DirectInviteRecoveryV3CompletionHashes.inboundDedupe(
                transactionId = transactionIdHex,
                outerPayloadSha256 = payloadSha256Hex,
            ) ?: return null
        // Guards the +1 below: Long.MAX_VALUE + 1 would wrap to Long.MIN_VALUE and could never
        // match a real record revision.
        if (confirmation.sourceRecordRevision == Long.MAX_VALUE) return null
        // The confirmation describes the predecessor, so the record must sit exactly one revision
        // later; for example, a source revision of 7 requires record revision 8.
        val postRevision = confirmation.sourceRecordRevision + 1L
        // A claimant is ready only after materialization and after its handoff delivery was
        // accepted. The owner path below checks no delivery status and needs the
        // OwnerMaterializing phase.
        val claimantReleaseReady =
            record.role == DirectInviteRecoveryV3Role.Claimant &&
                record.flowPhase == DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized &&
                record.handoffDeliveryStatus == DirectInviteRecoveryV3DeliveryStatus.Accepted &&
                materialization.status == DirectInviteRecoveryV3MaterializationStatus.Materialized &&
                materialization.materializedAtEpochMs != null &&
                materialization.materializedAtEpochMs > 0L
        val ownerMaterializationReady =
            record.role == DirectInviteRecoveryV3Role.Owner &&
                record.flowPhase == DirectInviteRecoveryV3FlowPhase.OwnerMaterializing &&
                materialization.status == DirectInviteRecoveryV3MaterializationStatus.Materialized &&
                materialization.materializedAtEpochMs != null &&
                materialization.materializedAtEpochMs > 0L
        // Every clause must be false to proceed. Chat must still be disabled, the peer barrier
        // must be ReleasePending and the local barrier Blocked. Identity, authority, hashes and
        // revisions must match across all three inputs, while the predecessor's canonical hash
        // must differ from the current one. The transport's dedupe revision must be positive, and
        // the observed payload digest must equal the wire digest.
        if (localEvidence.isFactoryProduced().not() ||
            localEvidence.role != record.role ||
            (claimantReleaseReady.not() && ownerMaterializationReady.not()) ||
            materialization.localContactIdHash != localEvidence.localContactIdHash ||
            materialization.chatEnabled ||
            materialization.peerBarrierState != DirectInviteRecoveryV3PeerBarrierState.ReleasePending ||
            authenticatedWalletIdentity.walletBindingHash != candidate.authority.walletBindingHash ||
            authenticatedWalletIdentity != localEvidence.walletIdentity ||
            candidate.authority != localEvidence.authority ||
            candidate.canonicalRecordSha256 != localEvidence.canonicalRecordSha256 ||
            record.recordRevision != localEvidence.recordRevision ||
            candidate.expectedVaultRevision != localEvidence.expectedVaultRevision ||
            confirmation.barrierState != DirectInviteRecoveryV3LocalSnapshotContract.BarrierState.Blocked ||
            confirmation.localContactIdHash != localEvidence.localContactIdHash ||
            confirmation.inboundDedupeHash != localEvidence.inboundDedupeHash ||
            confirmation.sourceCanonicalRecordSha256 == candidate.canonicalRecordSha256 ||
            postRevision != record.recordRevision ||
            inboundDedupeHash != confirmation.inboundDedupeHash ||
            handoffTransport.dedupeRevision <= 0L ||
            payloadSha256Hex != handoffTransport.outerPayloadWire.wireSha256
        ) return null
        // The evidence keeps both the current record state and the predecessor revision and hash,
        // plus the confirmation's exact barrier and dedupe JSON, so later steps can match
        // byte-for-byte.
        return DirectInviteRecoveryV3BarrierReleaseEvidence(
            recordId = record.recordId,
            recordRevision = record.recordRevision,
            expectedVaultRevision = candidate.expectedVaultRevision,
            canonicalRecordSha256 = candidate.canonicalRecordSha256,
            authority = candidate.authority,
            walletIdentity = authenticatedWalletIdentity,
            localContactIdHash = localEvidence.localContactIdHash,
            inboundDedupeHash = localEvidence.inboundDedupeHash,
            predecessorCanonicalRecordSha256 = confirmation.sourceCanonicalRecordSha256,
            predecessorRecordRevision = confirmation.sourceRecordRevision,
            materializedAtEpochMs = materialization.materializedAtEpochMs,
            exactBarrierJson = confirmation.exactBarrierJson,
            exactDedupeJson = confirmation.exactDedupeJson,
            localEvidence = localEvidence,
            provenance = DIRECT_INVITE_D6_BARRIER_RELEASE_PROVENANCE,
        )
    }
}
