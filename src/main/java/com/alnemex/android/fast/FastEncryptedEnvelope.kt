/*
 * Holds an encrypted payload's algorithm, nonce, ciphertext and optional key id and associated
 * data, and serializes them to a JSONObject.
 */
package com.alnemex.android.fast

import org.json.JSONObject

data class FastEncryptedEnvelope(
    val algorithm: String,
    val keyId: String?,
    val nonce: String,
    val ciphertext: String,
    val aad: String? = null,
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("algorithm", algorithm)
            .put("nonce", nonce)
            .put("ciphertext", ciphertext)
            .apply {
                // Optional keys are written only when cleanOrNull returns non-null; otherwise the
                // key is left out of the JSON entirely.
                keyId.cleanOrNull()?.let { put("key_id", it) }
                aad.cleanOrNull()?.let { put("aad", it) }
            }
    }
}
