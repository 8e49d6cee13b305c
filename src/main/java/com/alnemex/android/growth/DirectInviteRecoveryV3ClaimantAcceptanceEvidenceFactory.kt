/*
 * Builds claimant acceptance evidence from a validated recovery candidate and an observed
 * transaction, or returns null. It decodes the stored inspect response with the given verifier and
 * derives the invite owner's capability from it. It then checks that the owner is a product
 * public-key peer and computes a local contact hash and the next dedupe revision. Last, it
 * requires a claimant record whose enqueued handoff is still pending locally and matches the
 * observed transaction id and payload hash.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteCapabilityV1
import com.alnemex.android.protocol.DirectInviteCodec
import com.alnemex.android.protocol.DirectInviteRawUtf8Verifier

internal object DirectInviteRecoveryV3ClaimantAcceptanceEvidenceFactory {
    fun create(
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        observedTransactionId: String,
        observedOuterPayloadSha256: String,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3ClaimantAcceptanceEvidence? {
        val record = candidate.record
        // A candidate without an authenticated wallet identity or a handoff transport yields null
        // at once.
        val walletIdentity = candidate.authenticatedWalletIdentity ?: return null
        val handoff = record.handoffTransport ?: return null
        // A missing stored inspect response, or a decode or capability step that yields null, also
        // ends in null.
        val inspect = record.authenticatedResponses.inspect
            ?.exactBytes()
            ?.let { DirectInviteCodec.decodeInspectResponse(it, verifier) }
            ?: return null
        val capability: DirectInviteCapabilityV1 = DirectInviteCodec.capabilityFromVerifiedCreate(
            inspect.signedCreate,
        ) ?: return null
        val ownerAddress = capability.ownerAddress ?: return null
        if (!DirectInviteRecoveryV3CompletionHashes.isProductPublicKeyPeer(ownerAddress)) return null
        val localContactHash = DirectInviteRecoveryV3CompletionHashes.localContactId(ownerAddress) ?: return null
        // Long.MAX_VALUE is refused instead of overflowing; because validity demands a stored
        // revision of 0, a successful result always carries 1.
        val dedupeRevision = handoff.dedupeRevision.takeIf { it < Long.MAX_VALUE }?.plus(1L) ?: return null
        // Every condition must hold. The handoff must be untouched: no submitted or observed ids
        // and no observed hash. The wallet must match the authority's binding and differ from the
        // owner's address, so a claimant cannot accept their own invite.
        val valid = record.role == DirectInviteRecoveryV3Role.Claimant &&
            record.flowPhase == DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued &&
            record.handoffDeliveryStatus == DirectInviteRecoveryV3DeliveryStatus.PendingLocal &&
            walletIdentity.walletBindingHash == candidate.authority.walletBindingHash &&
            walletIdentity.address != ownerAddress &&
            dedupeRevision > 0L &&
            handoff.preparedTxId == observedTransactionId &&
            handoff.submittedTxId == null &&
            handoff.observedTxId == null &&
            handoff.observedPayloadSha256 == null &&
            handoff.dedupeRevision == 0L &&
            handoff.outerPayloadWire.wireSha256 == observedOuterPayloadSha256 &&
            DirectInviteRecoveryV3CompletionHashes.inboundDedupe(
                observedTransactionId,
                observedOuterPayloadSha256,
            ) != null &&
            DirectInviteRecoveryV3CompletionHashes.isPermittedLocalContactHash(localContactHash)
        // The object is built before the check and dropped by takeIf when valid is false, so the
        // caller only sees null; the provenance token makes isFactoryProduced true.
        return DirectInviteRecoveryV3ClaimantAcceptanceEvidence(
            recordId = record.recordId,
            recordRevision = record.recordRevision,
            expectedVaultRevision = candidate.expectedVaultRevision,
            canonicalRecordSha256 = candidate.canonicalRecordSha256,
            authority = candidate.authority,
            walletIdentity = walletIdentity,
            observedTransactionId = observedTransactionId,
            observedOuterPayloadSha256 = observedOuterPayloadSha256,
            dedupeRevision = dedupeRevision,
            localContactIdHash = localContactHash,
            provenance = DIRECT_INVITE_D6_ACCEPTANCE_PROVENANCE,
        ).takeIf { valid }
    }
}
