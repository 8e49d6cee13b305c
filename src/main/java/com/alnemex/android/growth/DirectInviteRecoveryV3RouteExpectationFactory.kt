/*
 * Builds a route expectation only when the planner's intent is
 * RawTransactionThenReceiptBeforeBootstrapDecrypt with a coherent digest, and every cross-check
 * between the candidate, its record's handoff transport and the signed owner handoff agrees. Any
 * missing value, failed decode or mismatch returns null rather than throwing. Success stamps the
 * result with the provenance token that isFactoryProduced checks.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteBootstrapCodec
import com.alnemex.android.protocol.DirectInviteRawUtf8Verifier

import java.nio.charset.StandardCharsets

internal object DirectInviteRecoveryV3RouteExpectationFactory {
    fun create(
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        gates: DirectInviteRecoveryV3EffectiveGateDecision,
        observation: DirectInviteRecoveryV3PlannerObservation,
        transientContextualSender: String,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3RouteExpectation? {
        val intent = DirectInviteRecoveryV3RecoveryPlanner.effectIntent(
            candidate = candidate,
            gates = gates,
            observation = observation,
        ) ?: return null
        if (intent.action != DirectInviteRecoveryV3PlanAction.RawTransactionThenReceiptBeforeBootstrapDecrypt || !intent.hasCoherentDigest()) {
            return null
        }
        val record = candidate.record
        val authenticatedWalletIdentity = candidate.authenticatedWalletIdentity ?: return null
        // The authenticated wallet must carry the same binding hash as the candidate's authority;
        // otherwise a different wallet's identity could drive the alias check below.
        if (authenticatedWalletIdentity.walletBindingHash != candidate.authority.walletBindingHash) return null
        val handoff = record.handoffTransport ?: return null
        val bootstrap = record.ownerHandoff ?: return null
        // The claimant comes from decoding the exact stored owner-handoff bytes with the verifier;
        // a failed decode, or a missing handoff, claim or address, yields null.
        val signedClaimant = DirectInviteBootstrapCodec.decodeOwnerHandoffEnvelope(
            body = bootstrap.exactBytes(),
            verifier = verifier,
        )?.handoff?.signedClaim?.claimantAddress
            ?: return null
        // Uses the most advanced transaction id present: observed, then submitted, then prepared.
        // For example, observed = null and submitted = "a" gives "a"; if all three are null, the
        // result is null.
        val requestedTransactionId = handoff.observedTxId ?: handoff.submittedTxId ?: handoff.preparedTxId ?: return null
        val peerBindingHash = record.peerBindingHash ?: return null
        val expectedAlias = directAlias(authenticatedWalletIdentity.address) ?: return null
        // The alias derived from the wallet address must equal the expected alias, and its SHA-256
        // hex over US-ASCII bytes must equal the route hash. The sender binding must match the
        // peer binding, the observed payload hash must match the stored wire, and the observed
        // alias must match the expected alias.
        if (
            expectedAlias != handoff.expectedFullAlias ||
            sha256Hex(expectedAlias.toByteArray(StandardCharsets.US_ASCII)) != handoff.routeAliasSha256 ||
            handoff.authenticatedContextualSenderBindingHash != peerBindingHash ||
            handoff.observedPayloadSha256 != handoff.outerPayloadWire.wireSha256 ||
            handoff.observedFullAlias != handoff.expectedFullAlias
        ) {
            return null
        }
        return DirectInviteRecoveryV3RouteExpectation(
            requestedTransactionId = requestedTransactionId,
            signedClaimantAddress = signedClaimant,
            transientContextualSender = transientContextualSender,
            expectedFullAlias = handoff.expectedFullAlias,
            expectedRouteAliasSha256 = handoff.routeAliasSha256,
            expectedPeerBindingHash = peerBindingHash,
            recordId = record.recordId,
            recordRevision = record.recordRevision,
            expectedVaultRevision = candidate.expectedVaultRevision,
            canonicalRecordSha256 = candidate.canonicalRecordSha256,
            planDigestSha256 = intent.planDigestSha256,
            authority = candidate.authority,
            durableOuterWire = handoff.outerPayloadWire,
            provenance = DIRECT_INVITE_D5_ROUTE_EXPECTATION_PROVENANCE,
        )
    }
}
