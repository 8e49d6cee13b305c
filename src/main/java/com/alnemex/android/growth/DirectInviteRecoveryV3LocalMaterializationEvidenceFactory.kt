/*
 * Builds materialization evidence from a validated recovery candidate and returns null on any
 * failed check. The claimant path reads the peer from the owner address in the verified inspect
 * response. The owner path also needs a matching committed permit and reads the peer from the
 * claimant address in the decoded handoff. Both paths finish in build, which checks wallet
 * binding, peer, transport and the stored contact hash, then stamps the provenance token.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteBootstrapCodec
import com.alnemex.android.protocol.DirectInviteCodec
import com.alnemex.android.protocol.DirectInviteRawUtf8Verifier

internal object DirectInviteRecoveryV3LocalMaterializationEvidenceFactory {
    fun fromClaimant(
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3LocalMaterializationEvidence? {
        val record = candidate.record
        if (record.role != DirectInviteRecoveryV3Role.Claimant) return null
        // Only claimant phases from accepted-pending through complete qualify, and the handoff
        // delivery must have been accepted; any other combination yields null.
        if (
            record.flowPhase !in setOf(
                DirectInviteRecoveryV3FlowPhase.ClaimantAcceptedPendingMaterialization,
                DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized,
                DirectInviteRecoveryV3FlowPhase.ClaimantChatOpen,
                DirectInviteRecoveryV3FlowPhase.ClaimantComplete,
            ) ||
            record.handoffDeliveryStatus != DirectInviteRecoveryV3DeliveryStatus.Accepted
        ) {
            return null
        }
        // The peer is the invite owner. It is read from the stored inspect response, whose exact
        // bytes are re-decoded with the verifier and whose signed create yields the capability.
        val exactInspect = record.authenticatedResponses.inspect ?: return null
        val inspect = DirectInviteCodec.decodeInspectResponse(exactInspect.exactBytes(), verifier) ?: return null
        val capability = DirectInviteCodec.capabilityFromVerifiedCreate(inspect.signedCreate) ?: return null
        val ownerPeer = capability.ownerAddress
        val ownerName = capability.ownerDisplayName
        val walletIdentity = candidate.authenticatedWalletIdentity ?: return null
        if (walletIdentity.walletBindingHash != candidate.authority.walletBindingHash) return null
        if (ownerPeer == walletIdentity.address) return null
        // Every qualifying phase except ClaimantAcceptedPendingMaterialization allows a
        // previous-revision snapshot. The owner display name passes through and is sanitized in
        // build.
        return build(
            candidate = candidate,
            canonicalPeerAddress = ownerPeer,
            suggestedDisplayName = ownerName,
            previousRevisionSnapshotAllowed =
                record.flowPhase != DirectInviteRecoveryV3FlowPhase.ClaimantAcceptedPendingMaterialization,
        )
    }

    fun fromOwnerCommitted(
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        permit: DirectInviteRecoveryV3ReceiptCommittedPermit,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3LocalMaterializationEvidence? {
        val record = candidate.record
        if (record.role != DirectInviteRecoveryV3Role.Owner) return null
        // The owner record must be verified or materializing, and the receipt permit must match
        // this exact candidate; otherwise the result is null.
        if (
            record.flowPhase !in setOf(
                DirectInviteRecoveryV3FlowPhase.OwnerVerified,
                DirectInviteRecoveryV3FlowPhase.OwnerMaterializing,
            ) ||
            !permit.matchesCommittedCandidate(candidate)
        ) {
            return null
        }
        val walletIdentity = candidate.authenticatedWalletIdentity ?: return null
        if (walletIdentity.walletBindingHash != candidate.authority.walletBindingHash) return null
        // The peer is the claimant, taken from the signed claim inside the owner handoff envelope
        // re-decoded from its exact bytes. No display name is offered on this side, and only
        // OwnerMaterializing allows a previous-revision snapshot.
        val handoff = record.ownerHandoff ?: return null
        val decodedHandoff = DirectInviteBootstrapCodec.decodeOwnerHandoffEnvelope(handoff.exactBytes(), verifier)
            ?: return null
        val claimantPeer = decodedHandoff.handoff.signedClaim.claimantAddress
        if (claimantPeer == walletIdentity.address) return null
        return build(
            candidate = candidate,
            canonicalPeerAddress = claimantPeer,
            suggestedDisplayName = null,
            previousRevisionSnapshotAllowed = record.flowPhase == DirectInviteRecoveryV3FlowPhase.OwnerMaterializing,
        )
    }

    /**
     * Shared final checks for both paths. It re-verifies the wallet binding and self-peer rule and
     * derives the hashes placed in the evidence.
     */
    private fun build(
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        canonicalPeerAddress: String,
        suggestedDisplayName: String?,
        previousRevisionSnapshotAllowed: Boolean,
    ): DirectInviteRecoveryV3LocalMaterializationEvidence? {
        val record = candidate.record
        val transport = record.handoffTransport ?: return null
        val walletIdentity = candidate.authenticatedWalletIdentity ?: return null
        if (walletIdentity.walletBindingHash != candidate.authority.walletBindingHash) return null
        if (walletIdentity.address == canonicalPeerAddress) return null
        if (!DirectInviteRecoveryV3CompletionHashes.isProductPublicKeyPeer(canonicalPeerAddress)) return null
        val transactionId = transport.observedTxId ?: return null
        val payloadHash = transport.observedPayloadSha256 ?: return null
        // Requires a positive dedupe revision and an observed payload hash equal to the outer wire
        // hash, so the dedupe hash is derived from the digest the wire carries.
        if (transport.dedupeRevision <= 0L || payloadHash != transport.outerPayloadWire.wireSha256) return null

        // Both hashes are recomputed from peer and transaction data rather than read from the
        // record, and a null from either helper rejects the candidate.
        val expectedLocalContactHash =
            DirectInviteRecoveryV3CompletionHashes.localContactId(canonicalPeerAddress) ?: return null
        val expectedInboundDedupeHash =
            DirectInviteRecoveryV3CompletionHashes.inboundDedupe(transactionId, payloadHash) ?: return null
        val materialization = record.materialization ?: return null
        val existingContactHash = materialization.localContactIdHash ?: return null
        // The contact hash already stored in the materialization must equal the recomputed one and
        // be a permitted hash. A record with no stored hash is rejected too.
        if (
            existingContactHash != expectedLocalContactHash ||
            !DirectInviteRecoveryV3CompletionHashes.isPermittedLocalContactHash(existingContactHash)
        ) {
            return null
        }

        // The evidence carries the recomputed hashes and the provenance token, so instances built
        // here pass isFactoryProduced.
        return DirectInviteRecoveryV3LocalMaterializationEvidence(
            role = record.role,
            recordId = record.recordId,
            recordRevision = record.recordRevision,
            expectedVaultRevision = candidate.expectedVaultRevision,
            canonicalRecordSha256 = candidate.canonicalRecordSha256,
            authority = candidate.authority,
            walletIdentity = walletIdentity,
            canonicalPeerAddress = canonicalPeerAddress,
            suggestedDisplayName = suggestedDisplayName.safeName(),
            transactionId = transactionId,
            outerPayloadSha256 = payloadHash,
            inboundDedupeHash = expectedInboundDedupeHash,
            localContactIdHash = expectedLocalContactHash,
            previousRevisionSnapshotAllowed = previousRevisionSnapshotAllowed,
            provenance = DIRECT_INVITE_D6_LOCAL_MATERIALIZATION_PROVENANCE,
        )
    }

    /**
     * Trims a display name and drops it if it is blank, longer than 128 characters or contains
     * control characters. For example, "  x y " becomes "x y", while a name with a tab inside
     * yields null.
     */
    private fun String?.safeName(): String? =
        this?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= 128 && it.none { character -> Character.isISOControl(character) } }
}
