/*
 * Builds receipt-await evidence for an owner recovery record. It cross-checks the stored record,
 * the owner handoff envelope decoded from that record, the planner's effect intent and the route
 * data, and returns null at the first mismatch. create takes a verified route result and a route
 * expectation, and copies the observed route values into the evidence only after they agree with
 * the expectation and the stored handoff transport. createPostnetwork rebuilds the same evidence
 * from the record and a receipt network projection, deriving the alias and peer binding from the
 * wallet and claimant addresses, and requires the stored receipt verification to still be pending.
 * Both stamp the same provenance constant and share no state.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteBootstrapCodec
import com.alnemex.android.protocol.DirectInviteCodec
import com.alnemex.android.protocol.DirectInviteRawUtf8Verifier

import java.nio.charset.StandardCharsets

/**
 * Holds no fields, so each call decodes and checks everything again and its result depends only on
 * its arguments.
 */
internal object DirectInviteRecoveryV3ReceiptAwaitEvidenceFactory {
    /**
     * Yields evidence only when claiming is allowed, the record is an owner awaiting receipt
     * verification, and the expectation and route evidence both carry their produced-by flags; any
     * failed check yields null.
     */
    fun create(
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        gates: DirectInviteRecoveryV3EffectiveGateDecision,
        observation: DirectInviteRecoveryV3PlannerObservation,
        expectation: DirectInviteRecoveryV3RouteExpectation,
        routeResult: DirectInviteRecoveryV3RouteResult.Verified,
        transientContextualSender: String,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3ReceiptAwaitEvidence? {
        // The gate check comes first, so nothing is decoded or hashed when claiming is disallowed.
        if (!gates.canClaim) return null
        val record = candidate.record
        if (record.role != DirectInviteRecoveryV3Role.Owner ||
            record.flowPhase != DirectInviteRecoveryV3FlowPhase.OwnerReceiptVerifyPending ||
            !expectation.isFactoryProduced ||
            !routeResult.evidence.isPolicyProduced
        ) return null
        // The intent is planned from the caller's observation. Only the
        // raw-transaction-then-receipt action with a coherent digest is accepted, so any other
        // plan action yields null.
        val intent = DirectInviteRecoveryV3RecoveryPlanner.effectIntent(candidate, gates, observation) ?: return null
        if (intent.action !=
            DirectInviteRecoveryV3PlanAction.RawTransactionThenReceiptBeforeBootstrapDecrypt ||
            !intent.hasCoherentDigest()
        ) return null
        val authority = candidate.authority
        val authenticatedWalletIdentity =
            candidate.authenticatedWalletIdentity ?: return null
        // The authenticated wallet must be bound to the same wallet hash as the candidate's
        // authority.
        if (authenticatedWalletIdentity.walletBindingHash !=
            authority.walletBindingHash
        ) {
            return null
        }
        // The expectation must name this exact record revision, vault revision, canonical hash,
        // plan digest, authority and sender. An expectation built for recordRevision 4 is rejected
        // once the record is at 5.
        if (expectation.recordId != record.recordId ||
            expectation.recordRevision != record.recordRevision ||
            expectation.expectedVaultRevision != candidate.expectedVaultRevision ||
            expectation.canonicalRecordSha256 != candidate.canonicalRecordSha256 ||
            expectation.planDigestSha256 != intent.planDigestSha256 ||
            expectation.authority != authority ||
            expectation.transientContextualSender != transientContextualSender
        ) return null
        val handoffTransport = record.handoffTransport ?: return null
        val ownerHandoff = record.ownerHandoff ?: return null
        // The envelope is decoded from the record's stored exact bytes with the verifier, and a
        // failed decode yields null.
        val envelope = DirectInviteBootstrapCodec.decodeOwnerHandoffEnvelope(
            ownerHandoff.exactBytes(),
            verifier,
        ) ?: return null
        val signedClaim = envelope.handoff.signedClaim
        val claimantAddress = signedClaim.claimantAddress
        // The claimant must be a product public-key peer that maps to a local contact id, and that
        // id is checked against the permitted set further down.
        if (!DirectInviteRecoveryV3CompletionHashes.isProductPublicKeyPeer(claimantAddress)) return null
        val localContactId =
            DirectInviteRecoveryV3CompletionHashes.localContactId(claimantAddress) ?: return null

        val receipt = envelope.handoff.receipt
        // SHA-256 is taken over the UTF-8 canonical JSON, so it equals the stored verification
        // hash only if the receipt serializes to identical bytes.
        val receiptBindingHash = DirectInviteRecoveryV3CompletionHashes.sha256(
            receipt.canonicalJson().toByteArray(StandardCharsets.UTF_8)
        )
        // The receipt verify request is rebuilt from the signed slug and receipt. Its exact body
        // bytes are later compared byte for byte with the stored request and the intent's source.
        val preparedReceipt = DirectInviteCodec.prepareReceiptVerify(
            signedClaim.slug,
            envelope.handoff.receipt,
        ) ?: return null
        val expectedWire = DirectInviteRecoveryV3ExactWire(preparedReceipt.exactBodyBytes())
        val verification = record.receiptVerification ?: return null
        val verificationRequest = verification.preparedVerificationRequest ?: return null
        // Chains the caller's sender, the route evidence, the expectation and the stored transport
        // so that each value agrees everywhere it appears. The transaction id must match both the
        // expectation and the transport, and the outer payload hash must match in three places.
        // Revisions of 0 or below are rejected.
        if (claimantAddress != transientContextualSender ||
            claimantAddress != expectation.signedClaimantAddress ||
            routeResult.evidence.observedTransactionId != expectation.requestedTransactionId ||
            expectation.requestedTransactionId != handoffTransport.observedTxId ||
            routeResult.evidence.observedOuterPayloadSha256 !=
            handoffTransport.outerPayloadWire.wireSha256 ||
            routeResult.evidence.observedOuterPayloadSha256 !=
            expectation.durableOuterWire().wireSha256 ||
            routeResult.evidence.observedFullAlias != expectation.expectedFullAlias ||
            routeResult.evidence.routeAliasSha256 != expectation.expectedRouteAliasSha256 ||
            routeResult.evidence.peerBindingHash != expectation.expectedPeerBindingHash ||
            expectation.expectedPeerBindingHash != record.peerBindingHash ||
            expectation.expectedPeerBindingHash !=
            handoffTransport.authenticatedContextualSenderBindingHash ||
            signedClaim.slug != record.inviteSlug ||
            receiptBindingHash != verification.receiptBindingHash ||
            verification.verificationAttemptRevision <= 0L ||
            !expectedWire.exactBytes().contentEquals(verificationRequest.exactBytes()) ||
            !expectedWire.exactBytes().contentEquals(intent.exactSource().exactBytes()) ||
            handoffTransport.observedPayloadSha256 != routeResult.evidence.observedOuterPayloadSha256 ||
            handoffTransport.dedupeRevision <= 0L ||
            !DirectInviteRecoveryV3CompletionHashes.isPermittedLocalContactHash(localContactId)
        ) return null

        // The route fields are read from routeResult.evidence, which the check above has already
        // equated with the expectation and the stored transport.
        return DirectInviteRecoveryV3ReceiptAwaitEvidence(
            recordId = record.recordId,
            recordRevision = record.recordRevision,
            expectedVaultRevision = candidate.expectedVaultRevision,
            canonicalRecordSha256 = candidate.canonicalRecordSha256,
            planDigestSha256 = intent.planDigestSha256,
            authority = authority,
            walletIdentity = authenticatedWalletIdentity,
            transientContextualSender = transientContextualSender,
            requestedTransactionId = routeResult.evidence.observedTransactionId,
            observedOuterPayloadSha256 = routeResult.evidence.observedOuterPayloadSha256,
            expectedFullAlias = routeResult.evidence.observedFullAlias,
            routeAliasSha256 = routeResult.evidence.routeAliasSha256,
            peerBindingHash = routeResult.evidence.peerBindingHash,
            canonicalPeerAddress = claimantAddress,
            bootstrapCiphertextSha256 = signedClaim.bootstrapCiphertextHash,
            localContactIdHash = localContactId,
            receiptBindingHash = receiptBindingHash,
            verificationAttemptRevision = verification.verificationAttemptRevision,
            inviteSlug = signedClaim.slug,
            exactRequest = expectedWire,
            sourceRecordUpdatedAtEpochMs = record.updatedAtEpochMs,
            provenance = DIRECT_INVITE_D6_RECEIPT_AWAIT_PROVENANCE,
        )
    }

    /**
     * Takes no route result or expectation. It derives the route alias and peer binding from the
     * wallet address and the claimant, takes the transaction id and payload hash from the stored
     * transport, and plans the intent as a restart.
     */
    fun createPostnetwork(
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        gates: DirectInviteRecoveryV3EffectiveGateDecision,
        projection: DirectInviteRecoveryV3ReceiptNetworkProjection,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3ReceiptAwaitEvidence? {
        if (!gates.canClaim) return null
        val record = candidate.record
        val authenticatedWalletIdentity =
            candidate.authenticatedWalletIdentity ?: return null
        val verification = record.receiptVerification ?: return null
        val handoffTransport = record.handoffTransport ?: return null
        val ownerHandoff = record.ownerHandoff ?: return null
        val envelope = DirectInviteBootstrapCodec.decodeOwnerHandoffEnvelope(
            ownerHandoff.exactBytes(),
            verifier,
        ) ?: return null
        val signedClaim = envelope.handoff.signedClaim
        val claimantAddress = signedClaim.claimantAddress
        if (!DirectInviteRecoveryV3CompletionHashes.isProductPublicKeyPeer(claimantAddress)) return null
        val localContactId =
            DirectInviteRecoveryV3CompletionHashes.localContactId(claimantAddress) ?: return null
        val receiptBindingHash = DirectInviteRecoveryV3CompletionHashes.sha256(
            envelope.handoff.receipt.canonicalJson().toByteArray(StandardCharsets.UTF_8)
        )
        val preparedReceiptV3 = DirectInviteCodec.prepareReceiptVerify(
            signedClaim.slug,
            envelope.handoff.receipt,
        ) ?: return null
        // The direct alias is derived from the local wallet's own address and is hashed as
        // US-ASCII bytes, whereas the receipt hash uses UTF-8.
        val directAlias = DirectInviteRecoveryV3CompletionHashes.directRouteAlias(
            authenticatedWalletIdentity.address
        ) ?: return null
        val routeAliasSha256 = DirectInviteRecoveryV3CompletionHashes.sha256(
            directAlias.toByteArray(StandardCharsets.US_ASCII)
        )
        val peerBindingHash = DirectInviteRecoveryV3CompletionHashes.peerBinding(claimantAddress) ?: return null
        // With no route evidence on this path, the transaction id and payload hash must already be
        // stored in the handoff transport.
        val txId = handoffTransport.observedTxId ?: return null
        val payloadSha =
            handoffTransport.observedPayloadSha256 ?: return null
        // The intent is planned with the Restart observation rather than one supplied by the
        // caller.
        val intent = DirectInviteRecoveryV3RecoveryPlanner.effectIntent(
            candidate,
            gates,
            DirectInviteRecoveryV3PlannerObservation.Restart,
        ) ?: return null
        // The claimant must differ from the local wallet address, and the projection must match
        // the slug and attempt revision. The verification must still be Pending with no response
        // and no online timestamp, so an already verified receipt yields null. The projection's
        // request must equal the rebuilt receipt bytes, and its hash must equal the stored
        // request's hash.
        if (record.role != DirectInviteRecoveryV3Role.Owner ||
            record.flowPhase != DirectInviteRecoveryV3FlowPhase.OwnerReceiptVerifyPending ||
            authenticatedWalletIdentity.walletBindingHash !=
            candidate.authority.walletBindingHash ||
            authenticatedWalletIdentity.address == claimantAddress ||
            record.inviteSlug != signedClaim.slug ||
            projection.inviteSlug != signedClaim.slug ||
            projection.verificationAttemptRevision != verification.verificationAttemptRevision ||
            verification.status !=
            DirectInviteRecoveryV3ReceiptStatus.Pending ||
            verification.receiptBindingHash != receiptBindingHash ||
            verification.authenticatedVerificationResponse != null ||
            verification.onlineVerifiedAtEpochMs != null ||
            verification.verificationAttemptRevision <= 0L ||
            !preparedReceiptV3.exactBodyBytes()
                .contentEquals(projection.exactRequest().exactBytes()) ||
            verification.preparedVerificationRequest?.wireSha256 !=
            projection.exactRequestSha256
        ) return null
        // Both the expected and the observed alias in the transport must equal the derived direct
        // alias. The transport's inner payload must be byte-identical to the stored owner handoff.
        if (intent.action != DirectInviteRecoveryV3PlanAction.RawTransactionThenReceiptBeforeBootstrapDecrypt ||
            !intent.hasCoherentDigest() ||
            !intent.exactSource().exactBytes()
                .contentEquals(projection.exactRequest().exactBytes()) ||
            handoffTransport.expectedFullAlias != directAlias ||
            handoffTransport.observedFullAlias != directAlias ||
            handoffTransport.routeAliasSha256 != routeAliasSha256 ||
            record.peerBindingHash != peerBindingHash ||
            handoffTransport.authenticatedContextualSenderBindingHash != peerBindingHash ||
            handoffTransport.observedPayloadSha256 != handoffTransport.outerPayloadWire.wireSha256 ||
            !handoffTransport.innerPayload().contentEquals(ownerHandoff.exactBytes()) ||
            handoffTransport.dedupeRevision <= 0L
        ) return null
        // The transient sender is the claimant address itself, because this path has no
        // caller-supplied sender. The exact request is the one taken from the projection.
        return DirectInviteRecoveryV3ReceiptAwaitEvidence(
            recordId = record.recordId,
            recordRevision = record.recordRevision,
            expectedVaultRevision = candidate.expectedVaultRevision,
            canonicalRecordSha256 = candidate.canonicalRecordSha256,
            planDigestSha256 = intent.planDigestSha256,
            authority = candidate.authority,
            walletIdentity = authenticatedWalletIdentity,
            transientContextualSender = claimantAddress,
            requestedTransactionId = txId,
            observedOuterPayloadSha256 = payloadSha,
            expectedFullAlias = directAlias,
            routeAliasSha256 = routeAliasSha256,
            peerBindingHash = peerBindingHash,
            canonicalPeerAddress = claimantAddress,
            bootstrapCiphertextSha256 = signedClaim.bootstrapCiphertextHash,
            localContactIdHash = localContactId,
            receiptBindingHash = receiptBindingHash,
            verificationAttemptRevision =
            verification.verificationAttemptRevision,
            inviteSlug = signedClaim.slug,
            exactRequest = projection.exactRequest(),
            sourceRecordUpdatedAtEpochMs = record.updatedAtEpochMs,
            provenance = DIRECT_INVITE_D6_RECEIPT_AWAIT_PROVENANCE,
        )
    }

}
