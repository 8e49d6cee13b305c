/*
 * Converts a JSON transaction string into a protowire RpcTransaction, copying header fields,
 * storage mass, inputs and outputs. Version 1 adds stricter checks: lowercase even-length hex,
 * fixed byte lengths for ids, zero sigOpCount, a uint16 compute budget, a required mass field, and
 * covenants that point at an existing input. Other versions are copied without those checks.
 * Missing keys throw from JSONObject, and failed checks throw IllegalArgumentException.
 */
package com.alnemex.android.wallet

import org.json.JSONObject
import protowire.Rpc.RpcCovenantBinding
import protowire.Rpc.RpcOutpoint
import protowire.Rpc.RpcScriptPublicKey
import protowire.Rpc.RpcTransaction
import protowire.Rpc.RpcTransactionInput
import protowire.Rpc.RpcTransactionOutput

object KaspaProtowireMapper {
    fun transactionFromJson(value: String): RpcTransaction {
        val obj = JSONObject(value)
        val version = obj.getInt("version")
        val subnetworkId = obj.getString("subnetworkId")
        val payload = obj.getString("payload")
        // The subnetwork id must be 20 bytes, meaning exactly 40 lowercase hex characters; the
        // payload may be any even length.
        if (version == 1) {
            require(isCanonicalHex(subnetworkId, 20)) { "Subnetwork id is not canonical" }
            require(isCanonicalHex(payload)) { "Transaction v1 payload is not canonical" }
        }

        val builder = RpcTransaction.newBuilder()
            .setVersion(version)
            .setLockTime(obj.getUnsignedLong("lockTime"))
            .setSubnetworkId(subnetworkId)
            .setGas(obj.getUnsignedLong("gas"))
            .setPayload(payload)
        // A zero mass leaves the field unset, so it stays at the protobuf default.
        val storageMass = resolvedStorageMass(obj, version)
        if (storageMass != 0L) {
            builder.setStorageMass(storageMass)
        }

        val inputs = obj.getJSONArray("inputs")
        for (i in 0 until inputs.length()) {
            builder.addInputs(toRpcInput(inputs.getJSONObject(i), version))
        }

        val outputs = obj.getJSONArray("outputs")
        for (i in 0 until outputs.length()) {
            builder.addOutputs(toRpcOutput(outputs.getJSONObject(i), version))
        }
        // The covenant check runs after building because it needs the final input count; with 2
        // inputs, an authorizingInput of 2 fails.
        val transaction = builder.build()
        if (version == 1) {
            transaction.outputsList.forEach { output ->
                if (output.hasCovenant()) {
                    require(output.covenant.authorizingInput < transaction.inputsCount) {
                        "Covenant authorizing input is outside the transaction"
                    }
                }
            }
        }
        return transaction
    }

    /**
     * Maps one input; the outpoint index is read as a plain Int, while the sequence goes through
     * unsigned parsing.
     */
    private fun toRpcInput(json: JSONObject, version: Int): RpcTransactionInput {
        val outpoint = json.getJSONObject("previousOutpoint")
        val transactionId = outpoint.getString("transactionId")
        val signatureScript = json.getString("signatureScript")
        if (version == 1) {
            // The outpoint transaction id must be 32 bytes, which is 64 hex characters.
            require(isCanonicalHex(transactionId, 32)) { "Outpoint transaction id is not canonical" }
            require(isCanonicalHex(signatureScript)) { "Signature script is not canonical" }
        }
        val sigOpCount = json.getInt("sigOpCount")
        val builder = RpcTransactionInput.newBuilder()
            .setPreviousOutpoint(
                RpcOutpoint.newBuilder()
                    .setTransactionId(transactionId)
                    .setIndex(outpoint.getInt("index"))
                    .build()
            )
            .setSignatureScript(signatureScript)
            .setSequence(json.getUnsignedLong("sequence"))
            .setSigOpCount(sigOpCount)
        // Version 1 needs computeBudget present and within 0..65535, so 70000 is rejected; other
        // versions never set it.
        if (version == 1) {
            require(sigOpCount == 0) { "Transaction v1 requires sigOpCount zero" }
            val computeBudget = json.getInt("computeBudget")
            require(computeBudget in 0..UShort.MAX_VALUE.toInt()) {
                "Transaction v1 compute budget is outside uint16"
            }
            builder.setComputeBudget(computeBudget)
        }
        return builder.build()
    }

    /**
     * Maps one output; the nested scriptPublicKey object holds both the script version and its
     * hex.
     */
    private fun toRpcOutput(json: JSONObject, version: Int): RpcTransactionOutput {
        val scriptObj = json.getJSONObject("scriptPublicKey")
        val scriptHex = scriptObj.getString("scriptPublicKey")
        if (version == 1) {
            require(isCanonicalHex(scriptHex)) { "Script public key is not canonical" }
        }
        val builder = RpcTransactionOutput.newBuilder()
            .setAmount(json.getUnsignedLong("amount"))
            .setScriptPublicKey(
                RpcScriptPublicKey.newBuilder()
                    .setVersion(scriptObj.getInt("version"))
                    .setScriptPublicKey(scriptHex)
                    .build()
            )
        // The covenant is read only for version 1 and only when present and non-null; other
        // versions ignore it.
        if (version == 1 && json.has("covenant") && !json.isNull("covenant")) {
            val covenant = json.getJSONObject("covenant")
            val authorizingInput = covenant.getInt("authorizingInput")
            // This checks only the uint16 range; whether the index names a real input is checked
            // after the whole transaction is built.
            require(authorizingInput in 0..UShort.MAX_VALUE.toInt()) {
                "Covenant authorizing input is outside uint16"
            }
            val covenantId = covenant.getString("covenantId")
            require(isCanonicalHex(covenantId, 32)) { "Covenant id is not canonical" }
            builder.setCovenant(
                RpcCovenantBinding.newBuilder()
                    .setAuthorizingInput(authorizingInput)
                    .setCovenantId(covenantId)
                    .build()
            )
        }
        return builder.build()
    }

    // Before v1, "mass" takes precedence; v1 needs at least one of the two and both must agree.
    private fun resolvedStorageMass(json: JSONObject, version: Int): Long {
        val storageMass = json.optionalUnsignedLong("storageMass")
        val legacyMass = json.optionalUnsignedLong("mass")
        if (version != 1) {
            // Before version 1, mass 300 with storageMass 500 gives 300, and both absent gives 0.
            return legacyMass ?: storageMass ?: 0L
        }

        // For version 1, storageMass 500 with mass 500 returns 500, 500 with 600 throws, and
        // neither present throws.
        require(storageMass != null || legacyMass != null) {
            "Transaction v1 requires storageMass or mass"
        }
        require(storageMass == null || legacyMass == null || storageMass == legacyMass) {
            "Transaction v1 mass aliases disagree"
        }
        return storageMass ?: requireNotNull(legacyMass)
    }

    /**
     * An absent key or a JSON null gives null instead of throwing.
     */
    private fun JSONObject.optionalUnsignedLong(name: String): Long? {
        return if (has(name) && !isNull(name)) getUnsignedLong(name) else null
    }

    /**
     * Numbers are converted with toLong; strings are trimmed and parsed as ULong, so
     * "18446744073709551615" becomes -1, the same 64 bits, while negative or non-numeric strings
     * throw NumberFormatException.
     */
    private fun JSONObject.getUnsignedLong(name: String): Long {
        val raw = get(name)
        return when (raw) {
            is Number -> raw.toLong()
            is String -> raw.trim().toULong().toLong()
            else -> raw.toString().trim().toULong().toLong()
        }
    }

    /**
     * The exact length is checked first, so 32 bytes requires 64 characters.
     */
    private fun isCanonicalHex(value: String, byteCount: Int): Boolean {
        return value.length == byteCount * 2 && isCanonicalHex(value)
    }

    /**
     * Accepts only even-length strings of 0-9 and a-f; uppercase such as "AB" fails.
     */
    private fun isCanonicalHex(value: String): Boolean {
        if (value.length % 2 != 0) return false
        return value.all { it in '0'..'9' || it in 'a'..'f' }
    }
}
