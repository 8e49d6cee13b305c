/*
 * Checks a JSON message envelope before it is treated as a fast-transport message, and throws
 * IllegalArgumentException at the first failed check. The checks run in order: the transport mode
 * and type, then the absence of plaintext or legacy top-level keys, then a non-blank ciphertext
 * and nonce inside the nested "encrypted" object.
 */
package com.alnemex.android.fast

import org.json.JSONObject

object FastMessageEnvelopeGuards {
    private val forbiddenTopLevelKeys = setOf(
        "payload",
        "message",
        "text",
        "body",
        "contextual_payload",
        "payment_payload",
        "download_credentials",
        "credentials",
        "server_credentials",
        "attachment_bytes",
    )

    fun requireFastOnly(json: JSONObject) {
        require(json.optString("transport_mode") == fastTransportMode) {
            "Fast message envelopes must declare transport_mode=fast"
        }
        require(json.optString("type") == fastMessageEnvelopeType) {
            "Fast message envelopes must use type=$fastMessageEnvelopeType"
        }
        // Only top-level keys are checked, so a forbidden name nested inside another object still
        // passes.
        val forbidden = forbiddenTopLevelKeys.firstOrNull { json.has(it) }
        require(forbidden == null) {
            "Fast message envelope must not contain plaintext or legacy key: $forbidden"
        }
        val encrypted = json.optJSONObject("encrypted")
            ?: throw IllegalArgumentException("Fast message envelope must contain encrypted payload metadata")
        require(encrypted.optString("ciphertext").isNotBlank()) {
            "Fast message ciphertext is required"
        }
        require(encrypted.optString("nonce").isNotBlank()) {
            "Fast message nonce is required"
        }
    }
}
