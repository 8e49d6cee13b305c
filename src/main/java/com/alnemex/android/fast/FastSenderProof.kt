/*
 * Holds a sender proof made of type and algorithm labels, a hash string and a hex signature, and
 * maps it to and from a JSON object with snake_case keys.
 */
package com.alnemex.android.fast

import org.json.JSONObject

public data class FastSenderProof(
    val type: String = "alnemex_fast_sender_proof_v1",
    val algorithm: String = "schnorr-secp256k1-raw-v1",
    val unsignedEnvelopeSha256: String,
    val signatureHex: String
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("type", type)
            .put("algorithm", algorithm)
            .put("unsigned_envelope_sha256", unsignedEnvelopeSha256)
            .put("signature_hex", signatureHex)
    }

    companion object {
        /**
         * All four keys are read with getString, so a missing key throws JSONException instead of
         * falling back to the constructor defaults.
         */
        fun fromJson(json: JSONObject): FastSenderProof {
            return FastSenderProof(
                type = json.getString("type"),
                algorithm = json.getString("algorithm"),
                unsignedEnvelopeSha256 = json.getString("unsigned_envelope_sha256"),
                signatureHex = json.getString("signature_hex")
            )
        }
    }
}

/**
 * Same value as the type default in FastSenderProof.
 */
const val fastSenderProofType = "alnemex_fast_sender_proof_v1"

const val fastSenderProofAlgorithm = "schnorr-secp256k1-raw-v1"
