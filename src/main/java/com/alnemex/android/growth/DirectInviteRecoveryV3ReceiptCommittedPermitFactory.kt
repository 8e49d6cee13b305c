/*
 * Builds a receipt-committed permit for an owner-side direct-invite recovery record and returns
 * null as soon as any check fails. It has two entry points. The first checks a validated candidate
 * against the await-receipt evidence it came from and against a verified network result. The
 * second rebuilds the permit after a restart from the durable record alone, re-deriving every hash
 * from the decoded owner handoff envelope. Both entry points require the Owner role, the
 * OwnerVerified or OwnerMaterializing phase, and a Valid receipt verification with a positive
 * online time; the object keeps no state between calls.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteBootstrapCodec
import com.alnemex.android.protocol.DirectInviteCodec
import com.alnemex.android.protocol.DirectInviteRawUtf8Verifier

import java.nio.charset.StandardCharsets
import java.util.Base64

/**
 * Stateless, so either method may be called at any time and in any order.
 */
internal object DirectInviteRecoveryV3ReceiptCommittedPermitFactory {
    /**
     * The candidate must be exactly one record revision and one vault revision ahead of the
     * source. For example, a source at record 4 and vault 9 needs a candidate at 5 and 10. Most
     * permit fields are copied from the source; only the committed revisions and the committed
     * canonical hash come from the candidate.
     */
    fun fromDurableCandidate(
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        source: DirectInviteRecoveryV3ReceiptAwaitEvidence,
        networkEvidence: DirectInviteRecoveryV3ReceiptNetworkResult.Verified
    ): DirectInviteRecoveryV3ReceiptCommittedPermit? {
        // The source and network gates run first, before any record fields are read, so evidence
        // that is not bound to this projection is rejected early.
        if (!source.isFactoryProduced()) return null
        val projection = source.reduceForNetwork() ?: return null
        if (!networkEvidence.isAuthenticatedFor(projection)) return null
        val record = candidate.record
        val verification = record.receiptVerification ?: return null
        val materialization = record.materialization ?: return null
        val verificationResponse =
            verification.authenticatedVerificationResponse ?: return null
        val wallet = candidate.authenticatedWalletIdentity ?: return null
        val transport = record.handoffTransport ?: return null
        val innerHandoff = record.ownerHandoff ?: return null
        val onlineMs = verification.onlineVerifiedAtEpochMs
        // Ties the candidate to the source. Authority, wallet, record id and receipt hash must be
        // equal. The peer must differ from the owner wallet. The stored request hash must equal
        // the source's exact request.
        val sourceIsCurrentAwaitReceipt =
            candidate.authority == source.authority &&
                wallet == source.walletIdentity &&
                wallet.walletBindingHash == source.authority.walletBindingHash &&
                source.canonicalPeerAddress != wallet.address &&
                record.recordId == source.recordId &&
                record.recordRevision == source.recordRevision + 1L &&
                candidate.expectedVaultRevision == source.expectedVaultRevision + 1L &&
                record.role == DirectInviteRecoveryV3Role.Owner &&
                record.flowPhase in setOf(
                    DirectInviteRecoveryV3FlowPhase.OwnerVerified,
                    DirectInviteRecoveryV3FlowPhase.OwnerMaterializing
                ) &&
                verification.status == DirectInviteRecoveryV3ReceiptStatus.Valid &&
                verification.receiptBindingHash ==
                    source.receiptBindingHash &&
                verification.preparedVerificationRequest?.wireSha256 ==
                    source.exactRequest().wireSha256 &&
                onlineMs != null &&
                onlineMs > 0L
        // Compares the stored response with the network response byte for byte and by SHA-256. It
        // also requires the same online timestamp, attempt revision and request hash, so a
        // response from another attempt cannot be substituted.
        val networkEvidenceMatches =
            onlineMs == networkEvidence.observedOnlineAtMillis &&
                verification.verificationAttemptRevision ==
                    source.verificationAttemptRevision &&
                verificationResponse.exactBytes()
                    .contentEquals(networkEvidence.exactResponseBytes()) &&
                verificationResponse.wireSha256 ==
                    networkEvidence.exactResponseSha256 &&
                source.exactRequestSha256 ==
                    networkEvidence.exactRequestSha256
        // Accepts only the not-yet-materialized state: Prepared, chat disabled, no materialized
        // time, peer barrier Blocked. Unlike the restart path, this path rejects a Materialized
        // record.
        val sourceIsCompletable =
            materialization.status ==
                DirectInviteRecoveryV3MaterializationStatus.Prepared &&
                materialization.localContactIdHash ==
                    source.localContactIdHash &&
                !materialization.chatEnabled &&
                materialization.materializedAtEpochMs == null &&
                materialization.peerBarrierState ==
                    DirectInviteRecoveryV3PeerBarrierState.Blocked
        // The transport's outer payload hash must also equal the one the source observed.
        if (!sourceIsCurrentAwaitReceipt ||
            !networkEvidenceMatches ||
            !sourceIsCompletable ||
            transport.outerPayloadWire.wireSha256 !=
                source.observedOuterPayloadSha256
        ) return null
        return DirectInviteRecoveryV3ReceiptCommittedPermit(
            sourceRecordId = source.recordId,
            sourceRecordRevision = source.recordRevision,
            sourceVaultRevision = source.expectedVaultRevision,
            committedRecordRevision = record.recordRevision,
            committedVaultRevision = candidate.expectedVaultRevision,
            sourceCanonicalRecordSha256 =
                source.canonicalRecordSha256,
            committedCanonicalRecordSha256 =
                candidate.canonicalRecordSha256,
            planDigestSha256 = source.planDigestSha256,
            authority = source.authority,
            exactRequestSha256 = source.exactRequest().wireSha256,
            exactResponseSha256 = networkEvidence.exactResponseSha256,
            onlineVerifiedAtEpochMs = requireNotNull(verification.onlineVerifiedAtEpochMs),
            verificationAttemptRevision =
                verification.verificationAttemptRevision,
            ownerWalletAddress = source.walletIdentity.address,
            canonicalPeerAddress = source.canonicalPeerAddress,
            localContactIdHash = source.localContactIdHash,
            inviteSlug = source.inviteSlug,
            receiptBindingHash = source.receiptBindingHash,
            bootstrapCiphertextSha256 =
                source.bootstrapCiphertextSha256,
            expectedFullAlias = source.expectedFullAlias,
            routeAliasSha256 = source.routeAliasSha256,
            peerBindingHash = source.peerBindingHash,
            observedTransactionId =
                source.requestedTransactionId,
            observedOuterPayloadSha256 =
                source.observedOuterPayloadSha256,
            ownerHandoffWireSha256 =
                innerHandoff.wireSha256,
            outerPayloadWireSha256 =
                transport.outerPayloadWire.wireSha256,
            provenance = DIRECT_INVITE_D6_RECEIPT_COMMITTED_PROVENANCE
        )
    }

    /**
     * There is no source evidence here. Every binding is recomputed from the owner handoff that
     * the verifier decodes. The source revisions are taken as the committed revisions minus one,
     * and the source canonical hash and plan digest are set to null because they cannot be
     * recovered.
     */
    fun fromDurableRestart(
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        verifier: DirectInviteRawUtf8Verifier
    ): DirectInviteRecoveryV3ReceiptCommittedPermit? {
        val record = candidate.record
        val wallet = candidate.authenticatedWalletIdentity ?: return null
        val verification = record.receiptVerification ?: return null
        val responseWire =
            verification.authenticatedVerificationResponse ?: return null
        val durableRequest = verification.preparedVerificationRequest ?: return null
        val materialization = record.materialization ?: return null
        val transport = record.handoffTransport ?: return null
        val durableOwnerHandoff = record.ownerHandoff ?: return null
        // Null here means the stored handoff bytes failed to decode or verify.
        val envelope =
            DirectInviteBootstrapCodec.decodeOwnerHandoffEnvelope(
                durableOwnerHandoff.exactBytes(),
                verifier
            ) ?: return null
        val signedClaim = envelope.handoff.signedClaim
        val claimant = signedClaim.claimantAddress
        // Running inside this scope gives unqualified access to the completion hash helpers. Each
        // return null inside the inline lambda returns from fromDurableRestart itself.
        DirectInviteRecoveryV3CompletionHashes.run {
            if (!isProductPublicKeyPeer(claimant)) return null
            val derivedLocalContactId =
                localContactId(claimant) ?: return null
            // Hashes the receipt's canonical JSON as UTF-8. The result must equal the stored
            // receiptBindingHash.
            val receiptHash =
                sha256(envelope.handoff.receipt.canonicalJson().toByteArray(StandardCharsets.UTF_8))
            // Re-prepares the verify request from the signed slug and the receipt. The durable
            // request bytes must match its body exactly.
            val request =
                DirectInviteCodec.prepareReceiptVerify(
                    signedClaim.slug,
                    envelope.handoff.receipt
                ) ?: return null
            val routeAlias =
                directRouteAlias(wallet.address) ?: return null
            // The route alias is hashed as US-ASCII bytes, and the hash must equal
            // transport.routeAliasSha256.
            val routeAliasHash =
                sha256(routeAlias.toByteArray(StandardCharsets.US_ASCII))
            val peerBindingHash =
                peerBinding(claimant) ?: return null
            // A restart can only be trusted once the transport has recorded both the observed
            // transaction id and the observed payload hash.
            val txId = transport.observedTxId ?: return null
            val observedPayloadSha = transport.observedPayloadSha256 ?: return null
            // The materialization state has to match the phase the record is in.
            val materializing =
                when (record.flowPhase) {
                    // A verified owner must still be unmaterialized, with the peer barrier
                    // Blocked.
                    DirectInviteRecoveryV3FlowPhase.OwnerVerified ->
                        materialization.status ==
                            DirectInviteRecoveryV3MaterializationStatus.Prepared &&
                            materialization.materializedAtEpochMs == null &&
                            materialization.peerBarrierState ==
                            DirectInviteRecoveryV3PeerBarrierState.Blocked
                    // A materializing owner must already be Materialized, with a positive
                    // timestamp and the barrier at ReleasePending.
                    DirectInviteRecoveryV3FlowPhase.OwnerMaterializing ->
                        materialization.status ==
                            DirectInviteRecoveryV3MaterializationStatus.Materialized &&
                            materialization.materializedAtEpochMs?.let { it > 0L } == true &&
                            materialization.peerBarrierState ==
                            DirectInviteRecoveryV3PeerBarrierState.ReleasePending
                    else -> false
                }
            // The stored response only has to decode here; no network result is compared. The
            // transport's inner payload must equal the stored handoff bytes, and the transaction
            // id must pass isSha256.
            val eligible =
                record.role == DirectInviteRecoveryV3Role.Owner &&
                    record.flowPhase in setOf(
                        DirectInviteRecoveryV3FlowPhase.OwnerVerified,
                        DirectInviteRecoveryV3FlowPhase.OwnerMaterializing
                    ) &&
                    record.recordRevision > 0L &&
                    candidate.expectedVaultRevision > 0L &&
                    wallet.walletBindingHash == candidate.authority.walletBindingHash &&
                    wallet.address != claimant &&
                    record.inviteSlug == signedClaim.slug &&
                    verification.status == DirectInviteRecoveryV3ReceiptStatus.Valid &&
                    verification.receiptBindingHash == receiptHash &&
                    verification.onlineVerifiedAtEpochMs?.let { it > 0L } == true &&
                    verification.verificationAttemptRevision > 0L &&
                    DirectInviteCodec.decodeReceiptVerifyResponse(
                        responseWire.exactBytes()
                    ) != null &&
                    durableRequest.exactBytes()
                        .contentEquals(request.exactBodyBytes()) &&
                    materializing &&
                    materialization.localContactIdHash == derivedLocalContactId &&
                    !materialization.chatEnabled &&
                    transport.expectedFullAlias == routeAlias &&
                    transport.observedFullAlias == routeAlias &&
                    transport.routeAliasSha256 == routeAliasHash &&
                    record.peerBindingHash == peerBindingHash &&
                    transport.authenticatedContextualSenderBindingHash ==
                    peerBindingHash &&
                    transport.observedPayloadSha256 ==
                    transport.outerPayloadWire.wireSha256 &&
                    transport.innerPayload()
                        .contentEquals(durableOwnerHandoff.exactBytes()) &&
                    transport.dedupeRevision > 0L &&
                    isSha256(txId)
            // Because of short-circuiting, the Base64url decode runs only when eligible is true. A
            // malformed ciphertext string makes the decoder throw IllegalArgumentException instead
            // of returning null.
            return if (!eligible || signedClaim.bootstrapCiphertextHash !=
                sha256(
                    Base64.getUrlDecoder()
                        .decode(envelope.handoff.bootstrapCiphertextBase64Url)
                )
            ) {
                // A mismatched bootstrap ciphertext hash yields no permit, just like any failed
                // eligibility check.
                null
            } else DirectInviteRecoveryV3ReceiptCommittedPermit(
                sourceRecordId = record.recordId,
                sourceRecordRevision = record.recordRevision - 1L,
                sourceVaultRevision =
                    candidate.expectedVaultRevision - 1L,
                committedRecordRevision = record.recordRevision,
                committedVaultRevision = candidate.expectedVaultRevision,
                sourceCanonicalRecordSha256 = null,
                committedCanonicalRecordSha256 =
                    candidate.canonicalRecordSha256,
                planDigestSha256 = null,
                authority = candidate.authority,
                exactRequestSha256 =
                    durableRequest.wireSha256,
                exactResponseSha256 =
                    responseWire.wireSha256,
                onlineVerifiedAtEpochMs =
                    requireNotNull(verification.onlineVerifiedAtEpochMs),
                verificationAttemptRevision =
                    verification.verificationAttemptRevision,
                ownerWalletAddress =
                    wallet.address,
                canonicalPeerAddress = claimant,
                localContactIdHash = derivedLocalContactId,
                inviteSlug = signedClaim.slug,
                receiptBindingHash = receiptHash,
                bootstrapCiphertextSha256 = signedClaim.bootstrapCiphertextHash,
                expectedFullAlias = routeAlias,
                routeAliasSha256 = routeAliasHash,
                peerBindingHash = peerBindingHash,
                observedTransactionId = txId,
                observedOuterPayloadSha256 = observedPayloadSha,
                ownerHandoffWireSha256 =
                    durableOwnerHandoff.wireSha256,
                outerPayloadWireSha256 =
                    transport.outerPayloadWire.wireSha256,
                provenance = DIRECT_INVITE_D6_RECEIPT_COMMITTED_PROVENANCE
            )
        }
    }
}
