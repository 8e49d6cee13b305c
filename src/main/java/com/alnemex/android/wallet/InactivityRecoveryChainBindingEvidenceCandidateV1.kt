/*
 * Wraps evidence fields decoded from a response string and checked against a chain-binding
 * request, and exposes them read-only. The private constructor leaves the companion's decode as
 * the only way to build an instance, and decode hands all parsing to
 * InactivityRecoveryChainBindingEvidenceCodec.decodeFields. Every data property forwards to the
 * wrapped fields object, while schema version, type and three status flags are fixed in code.
 */
package com.alnemex.android.wallet

/** Chain-bound ready-rule evidence candidate; it never reports itself as verified. */
class InactivityRecoveryChainBindingEvidenceCandidateV1 private constructor(
    private val fields: InactivityRecoveryChainBindingEvidenceFieldsV1
) {
    /**
     * Fixed at 1 for every instance, whatever the response contained.
     */
    val schemaVersion: Int get() = 1
    val type: String get() = EVIDENCE_TYPE
    val chainBindingRequestSha256: String get() = fields.chainBindingRequestSha256
    val network: InactivityRecoveryChainBindingNetworkV1 get() = fields.network
    val networkId: String get() = fields.networkId
    val contractAddress: String get() = fields.contractAddress
    val contractOutpoint: InactivityRecoveryChainBindingOutpointV1 get() = fields.contractOutpoint
    val contractValueSompi: Long get() = fields.contractValueSompi
    val contractScriptPublicKeyVersion: Int get() = fields.contractScriptPublicKeyVersion
    val contractScriptPublicKeyHex: String get() = fields.contractScriptPublicKeyHex
    val contractCovenantId: String get() = fields.contractCovenantId
    val readyDaaScore: Long get() = fields.readyDaaScore
    val kind: InactivityRecoveryChainBindingEvidenceKindV1 get() = fields.kind
    val cursorBlockHash: String get() = fields.cursorBlockHash
    val sinkHash: String get() = fields.sinkHash
    val pruningPointHash: String get() = fields.pruningPointHash
    val virtualDaaScore: Long get() = fields.virtualDaaScore
    val revisionSha256: String get() = fields.revisionSha256
    val observedAtMillis: Long get() = fields.observedAtMillis
    val observerEvidenceSha256: String get() = fields.observerEvidenceSha256
    val evidenceComplete: Boolean get() = fields.evidenceComplete
    val exactOutpointPresent: Boolean get() = fields.exactOutpointPresent
    /**
     * The only nullable property; null passes straight through from the decoded fields.
     */
    val readyReceiptId: String? get() = fields.readyReceiptId
    val deadlineReached: Boolean get() = fields.deadlineReached
    val chainBindingEvidenceSha256: String get() = fields.chainBindingEvidenceSha256
    /**
     * Always false, whatever the decoded fields say, so a candidate can never be read as verified,
     * submission-ready or allowed on mainnet.
     */
    val chainBindingVerified: Boolean get() = false
    val submissionReady: Boolean get() = false
    val mainnetAllowed: Boolean get() = false

    /**
     * Only the wrapped fields are compared; the constant properties are the same on every instance
     * and cannot make two candidates differ.
     */
    override fun equals(other: Any?): Boolean =
        other is InactivityRecoveryChainBindingEvidenceCandidateV1 && fields == other.fields
    override fun hashCode(): Int = fields.hashCode()

    companion object {
        // Returned by type on every instance.
        const val EVIDENCE_TYPE = "alnemex_inactivity_recovery_chain_binding_evidence_v1"

        /** Decodes every field of the response against the given request. */
        fun decode(
            response: String,
            request: InactivityRecoveryChainBindingRequestV1
        ): InactivityRecoveryChainBindingEvidenceCandidateV1 =
            InactivityRecoveryChainBindingEvidenceCandidateV1(
                InactivityRecoveryChainBindingEvidenceCodec.decodeFields(response, request)
            )
    }
}
