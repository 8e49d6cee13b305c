/*
 * Wraps one decoded chain-binding request so it can only be built through decode, which passes the
 * response string to InactivityRecoveryChainBindingRequestCodec.decodeFields and keeps the result
 * privately. Each public property reads through to that record, and equality and hashing defer to
 * it, so two requests with equal fields compare equal.
 */
package com.alnemex.android.wallet

class InactivityRecoveryChainBindingRequestV1 private constructor(
    private val fields: InactivityRecoveryChainBindingValidatedFieldsV1,
) {
    /**
     * These getters have no backing fields of their own, so each access reads the current value
     * from the wrapped record.
     */
    val schemaVersion get() = fields.schemaVersion
    val type get() = fields.type
    val preflight get() = fields.preflight
    val network get() = fields.network
    val contractAddress get() = fields.contractAddress
    val contractOutpoint get() = fields.contractOutpoint
    val contractValueSompi get() = fields.contractValueSompi
    val contractScriptPublicKeyVersion get() = fields.contractScriptPublicKeyVersion
    val contractScriptPublicKeyHex get() = fields.contractScriptPublicKeyHex
    val contractCovenantId get() = fields.contractCovenantId
    val contractOriginDaaScore get() = fields.contractOriginDaaScore
    val readyDaaScore get() = fields.readyDaaScore
    val recoveryTransactionId get() = fields.recoveryTransactionId
    val stateHash get() = fields.stateHash
    val beneficiaryCommitment get() = fields.beneficiaryCommitment
    val chainBindingRequestSha256 get() = fields.chainBindingRequestSha256

    override fun equals(other: Any?): Boolean {
        return other is InactivityRecoveryChainBindingRequestV1 && fields == other.fields
    }

    override fun hashCode(): Int = fields.hashCode()

    companion object {
        // If decodeFields throws on a malformed response, the exception propagates and no request
        // object is created.
        fun decode(response: String): InactivityRecoveryChainBindingRequestV1 {
            return InactivityRecoveryChainBindingRequestV1(
                InactivityRecoveryChainBindingRequestCodec.decodeFields(response)
            )
        }
    }
}
