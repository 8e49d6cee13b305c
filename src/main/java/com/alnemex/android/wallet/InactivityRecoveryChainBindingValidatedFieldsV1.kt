/*
 * Holds every request value as a read-only property. The data class generates equals and hashCode
 * over all sixteen of them, and the request wrapper relies on those for its own equality.
 */
package com.alnemex.android.wallet

/**
 * Internal visibility keeps this record inside the module, so outside code sees these values only
 * through the wrapper's getters.
 */
internal data class InactivityRecoveryChainBindingValidatedFieldsV1(
    val schemaVersion: Int,
    val type: String,
    val preflight: InactivityRecoveryChainBindingAttestationV1,
    val network: InactivityRecoveryChainBindingNetworkV1,
    val contractAddress: String,
    val contractOutpoint: InactivityRecoveryChainBindingOutpointV1,
    val contractValueSompi: Long,
    val contractScriptPublicKeyVersion: Int,
    val contractScriptPublicKeyHex: String,
    val contractCovenantId: String,
    val contractOriginDaaScore: Long,
    val readyDaaScore: Long,
    val recoveryTransactionId: String,
    val stateHash: String,
    val beneficiaryCommitment: String,
    val chainBindingRequestSha256: String,
)
