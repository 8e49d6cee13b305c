/*
 * Turns local materialization evidence into a write request only after re-checking it. The
 * evidence must itself be factory-produced, must not allow a previous-revision snapshot, must have
 * a positive revision, and its peer, contact-id hash, dedupe hash and record hash must verify
 * against DirectInviteRecoveryV3CompletionHashes. A passing check copies the evidence fields, with
 * the record hash and revision stored as source fields.
 */
package com.alnemex.android.growth

/**
 * Write request prepared from local materialization evidence. Only instances
 * built by [fromEvidence] carry the factory provenance marker.
 */
class DirectInviteRecoveryV3LocalWriteRequest private constructor(
    val canonicalPeerAddress: String,
    val suggestedDisplayName: String?,
    val transactionId: String,
    val outerPayloadSha256: String,
    val inboundDedupeHash: String,
    val localContactIdHash: String,
    val sourceCanonicalRecordSha256: String,
    val sourceRecordRevision: Long,
    private val provenance: Any,
) {
    /**
     * Compares by identity against a private singleton, so only code inside this class can produce
     * a request that reports true.
     */
    internal val isFactoryProduced: Boolean
        get() = provenance === Provenance

    private data object Provenance

    companion object {
        fun fromEvidence(
            evidence: DirectInviteRecoveryV3LocalMaterializationEvidence,
        ): DirectInviteRecoveryV3LocalWriteRequest? {
            // Any single failed condition rejects; for example, a recordRevision of 0 returns null
            // even when every hash matches. The contact-id and dedupe hashes are recomputed from
            // the peer address and from transactionId plus outerPayloadSha256, rather than taken
            // from the evidence as given.
            if (
                !evidence.isFactoryProduced() ||
                evidence.allowsPreviousRevisionSnapshot() ||
                evidence.recordRevision <= 0L ||
                !DirectInviteRecoveryV3CompletionHashes.isProductPublicKeyPeer(evidence.canonicalPeerAddress) ||
                DirectInviteRecoveryV3CompletionHashes.localContactId(evidence.canonicalPeerAddress) !=
                    evidence.localContactIdHash ||
                DirectInviteRecoveryV3CompletionHashes.inboundDedupe(
                    evidence.transactionId,
                    evidence.outerPayloadSha256,
                ) != evidence.inboundDedupeHash ||
                !DirectInviteRecoveryV3CompletionHashes.isSha256(evidence.canonicalRecordSha256)
            ) {
                return null
            }
            // Passing the Provenance singleton here is what makes isFactoryProduced return true.
            return DirectInviteRecoveryV3LocalWriteRequest(
                canonicalPeerAddress = evidence.canonicalPeerAddress,
                suggestedDisplayName = evidence.suggestedDisplayName,
                transactionId = evidence.transactionId,
                outerPayloadSha256 = evidence.outerPayloadSha256,
                inboundDedupeHash = evidence.inboundDedupeHash,
                localContactIdHash = evidence.localContactIdHash,
                sourceCanonicalRecordSha256 = evidence.canonicalRecordSha256,
                sourceRecordRevision = evidence.recordRevision,
                provenance = Provenance,
            )
        }
    }
}
