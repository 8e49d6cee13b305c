/*
 * Holds the bound outcome of a committed receipt verification and checks it against later inputs.
 * authorizesBootstrap compares the permit with values from an incoming bootstrap and with the
 * active wallet handle. matchesCommittedCandidate compares the permit with a reloaded, validated
 * record. Both checks first require isDurablyAuthenticated, which holds only for instances
 * carrying the committed provenance token by reference identity. Both then require exact equality
 * of the bound hashes, addresses and revisions.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

/**
 * The source fields describe the record before the commit and the committed fields describe it
 * after, and the internal constructor keeps creation inside this module.
 */
class DirectInviteRecoveryV3ReceiptCommittedPermit internal constructor(
    val sourceRecordId: String,
    val sourceRecordRevision: Long,
    val sourceVaultRevision: Long,
    val committedRecordRevision: Long,
    val committedVaultRevision: Long,
    val sourceCanonicalRecordSha256: String?,
    val committedCanonicalRecordSha256: String,
    val planDigestSha256: String?,
    val authority: DirectInviteRecoveryV3AuthorityGuardContext,
    val exactRequestSha256: String,
    val exactResponseSha256: String,
    val onlineVerifiedAtEpochMs: Long,
    val verificationAttemptRevision: Long,
    val ownerWalletAddress: String,
    val canonicalPeerAddress: String,
    val localContactIdHash: String,
    val inviteSlug: String,
    val receiptBindingHash: String,
    val bootstrapCiphertextSha256: String,
    val expectedFullAlias: String,
    val routeAliasSha256: String,
    val peerBindingHash: String,
    val observedTransactionId: String,
    val observedOuterPayloadSha256: String,
    val ownerHandoffWireSha256: String,
    val outerPayloadWireSha256: String,
    private val provenance: Any
) {
    // Only permits created with the committed-provenance token are trusted.
    val isDurablyAuthenticated: Boolean
        get() = provenance === DIRECT_INVITE_D6_RECEIPT_COMMITTED_PROVENANCE

    /**
     * Every condition must hold. Revisions must step by exactly one: a source record revision of 4
     * with a committed revision of 5 passes, while 6 or an unchanged 4 fails. A source revision of
     * Long.MAX_VALUE is rejected before adding one could wrap it to Long.MIN_VALUE. The local
     * contact id is recomputed from the claimant address rather than taken from the caller.
     */
    fun authorizesBootstrap(
        expectedHandle: ActiveWalletGuardHandle,
        localOwnerAddress: String,
        claimantAddress: String,
        signedClaimSlug: String,
        envelopeReceiptBindingHash: String,
        ciphertextSha256: String,
        ownerHandoffSha256: String
    ): Boolean = isDurablyAuthenticated &&
        authority.matches(expectedHandle) &&
        localOwnerAddress == ownerWalletAddress &&
        claimantAddress == canonicalPeerAddress &&
        signedClaimSlug == inviteSlug &&
        envelopeReceiptBindingHash == receiptBindingHash &&
        ciphertextSha256 == bootstrapCiphertextSha256 &&
        ownerHandoffSha256 == ownerHandoffWireSha256 &&
        DirectInviteRecoveryV3CompletionHashes.localContactId(claimantAddress) ==
        localContactIdHash &&
        // The commit must have advanced both revisions by exactly one without overflow.
        sourceRecordRevision < Long.MAX_VALUE &&
        sourceVaultRevision < Long.MAX_VALUE &&
        committedRecordRevision == sourceRecordRevision + 1L &&
        committedVaultRevision == sourceVaultRevision + 1L &&
        verificationAttemptRevision > 0L &&
        onlineVerifiedAtEpochMs > 0L &&
        DirectInviteRecoveryV3CompletionHashes.isSha256(exactRequestSha256) &&
        DirectInviteRecoveryV3CompletionHashes.isSha256(exactResponseSha256) &&
        DirectInviteRecoveryV3CompletionHashes.isSha256(routeAliasSha256) &&
        DirectInviteRecoveryV3CompletionHashes.isSha256(peerBindingHash) &&
        DirectInviteRecoveryV3CompletionHashes.isSha256(observedTransactionId) &&
        observedOuterPayloadSha256 == outerPayloadWireSha256 &&
        DirectInviteRecoveryV3CompletionHashes.isSha256(ownerHandoffWireSha256)

    /**
     * The candidate is compared with the committed revisions and the committed canonical hash, not
     * the source ones, so it must be the state written by the commit itself.
     */
    internal fun matchesCommittedCandidate(
        candidate: DirectInviteRecoveryV3ValidatedCandidate
    ): Boolean {
        val record = candidate.record
        // A record that lacks its receipt verification, materialization or handoff transport can
        // never match, so it returns false at once.
        val verification = record.receiptVerification ?: return false
        val materialization = record.materialization ?: return false
        val handoff = record.handoffTransport ?: return false
        // Materialization state must be consistent with the owner's current flow phase.
        val postAcceptState = when (record.flowPhase) {
            // Before materialization, the record must still be Prepared, with no materialized
            // timestamp and the peer barrier Blocked.
            DirectInviteRecoveryV3FlowPhase.OwnerVerified ->
                materialization.status ==
                    DirectInviteRecoveryV3MaterializationStatus.Prepared &&
                materialization.materializedAtEpochMs == null &&
                materialization.peerBarrierState ==
                    DirectInviteRecoveryV3PeerBarrierState.Blocked
            // materializedAtEpochMs?.let yields null when the timestamp is absent, and null ==
            // true is false, so a missing or non-positive timestamp fails this phase.
            DirectInviteRecoveryV3FlowPhase.OwnerMaterializing ->
                materialization.status ==
                    DirectInviteRecoveryV3MaterializationStatus.Materialized &&
                materialization.materializedAtEpochMs?.let { it > 0L } == true &&
                materialization.peerBarrierState ==
                    DirectInviteRecoveryV3PeerBarrierState.ReleasePending
            else -> false
        }
        // The observed full alias must equal the expected one. The peer binding hash must appear
        // both on the record and as the handoff's authenticated sender binding. Chat must still be
        // disabled.
        return isDurablyAuthenticated &&
            candidate.authority == authority &&
            record.recordId == sourceRecordId &&
            record.recordRevision == committedRecordRevision &&
            candidate.expectedVaultRevision == committedVaultRevision &&
            candidate.canonicalRecordSha256 == committedCanonicalRecordSha256 &&
            record.role == DirectInviteRecoveryV3Role.Owner &&
            record.flowPhase in setOf(
                DirectInviteRecoveryV3FlowPhase.OwnerVerified,
                DirectInviteRecoveryV3FlowPhase.OwnerMaterializing
            ) &&
            verification.status == DirectInviteRecoveryV3ReceiptStatus.Valid &&
            verification.receiptBindingHash == receiptBindingHash &&
            verification.preparedVerificationRequest?.wireSha256 ==
            exactRequestSha256 &&
            verification.authenticatedVerificationResponse?.wireSha256 ==
            exactResponseSha256 &&
            verification.onlineVerifiedAtEpochMs == onlineVerifiedAtEpochMs &&
            verification.verificationAttemptRevision == verificationAttemptRevision &&
            materialization.localContactIdHash == localContactIdHash &&
            postAcceptState &&
            !materialization.chatEnabled &&
            record.ownerHandoff?.wireSha256 == ownerHandoffWireSha256 &&
            handoff.expectedFullAlias == expectedFullAlias &&
            handoff.observedFullAlias == expectedFullAlias &&
            handoff.routeAliasSha256 == routeAliasSha256 &&
            record.peerBindingHash == peerBindingHash &&
            handoff.authenticatedContextualSenderBindingHash == peerBindingHash &&
            handoff.observedTxId == observedTransactionId &&
            handoff.observedPayloadSha256 == observedOuterPayloadSha256 &&
            handoff.outerPayloadWire.wireSha256 == outerPayloadWireSha256
    }
}
