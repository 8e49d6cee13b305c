/*
 * Holds one chain-binding evidence record: the request hash, the network, the contract's outpoint,
 * value, script and covenant id, DAA scores, block hashes, observation details, outcome flags and
 * the evidence hash.
 */
package com.alnemex.android.wallet

/**
 * Being an internal data class, it is visible only within its module, and two records are equal
 * only when every field matches, including the nullable readyReceiptId.
 */
internal data class InactivityRecoveryChainBindingEvidenceFieldsV1(
    val chainBindingRequestSha256: String,
    val network: InactivityRecoveryChainBindingNetworkV1,
    val networkId: String,
    val contractAddress: String,
    val contractOutpoint: InactivityRecoveryChainBindingOutpointV1,
    val contractValueSompi: Long,
    val contractScriptPublicKeyVersion: Int,
    val contractScriptPublicKeyHex: String,
    val contractCovenantId: String,
    val readyDaaScore: Long,
    val kind: InactivityRecoveryChainBindingEvidenceKindV1,
    val cursorBlockHash: String,
    val sinkHash: String,
    val pruningPointHash: String,
    val virtualDaaScore: Long,
    val revisionSha256: String,
    val observedAtMillis: Long,
    val observerEvidenceSha256: String,
    val evidenceComplete: Boolean,
    val exactOutpointPresent: Boolean,
    val readyReceiptId: String?,
    val deadlineReached: Boolean,
    val chainBindingEvidenceSha256: String,
)
