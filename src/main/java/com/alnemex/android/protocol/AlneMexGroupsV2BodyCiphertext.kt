/*
 * Holds an encrypted body as four strings and converts it to and from an org.json object with
 * matching keys.
 */
package com.alnemex.android.protocol

import org.json.JSONObject

data class AlneMexGroupsV2BodyCiphertext(
    val algorithm: String = algorithmName,
    val nonce: String,
    val aad: String,
    val ciphertext: String
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("algorithm", algorithm)
            .put("nonce", nonce)
            .put("aad", aad)
            .put("ciphertext", ciphertext)
    }

    companion object {
        const val algorithmName = "alnemex-group-xchacha20poly1305-v1"

        /**
         * Returns null if json is null or if cleanString yields null for any of the four fields,
         * so a partial object never produces an instance; algorithm is kept as read and is not
         * compared with algorithmName.
         */
        fun fromJson(json: JSONObject?): AlneMexGroupsV2BodyCiphertext? {
            if (json == null) return null
            val algorithm = json.cleanString(key = "algorithm") ?: return null
            val nonce = json.cleanString(key = "nonce") ?: return null
            val aad = json.cleanString(key = "aad") ?: return null
            val ciphertext = json.cleanString(key = "ciphertext") ?: return null
            return AlneMexGroupsV2BodyCiphertext(
                algorithm = algorithm,
                nonce = nonce,
                aad = aad,
                ciphertext = ciphertext
            )
        }
    }
}
