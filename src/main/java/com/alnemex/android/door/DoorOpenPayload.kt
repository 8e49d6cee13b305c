/*
 * Serializes a door-open request into a JSON string with a fixed action and type plus the trimmed
 * fields.
 */
package com.alnemex.android.door

import org.json.JSONObject

data class DoorOpenPayload(
    val controllerId: String,
    val doorId: String,
    val requestId: String,
    val nonce: String,
    val issuedAt: String,
    val ttlSec: Int = 180
) {
    // Keys are inserted in alphabetical order so the serialized form is stable.
    fun toCanonicalJson(): String {
        return JSONObject()
            .put("action", "open")
            .put("controllerId", controllerId.trim())
            .put("doorId", doorId.trim())
            .put("issuedAt", issuedAt.trim())
            .put("nonce", nonce.trim())
            .put("requestId", requestId.trim())
            .put("ttlSec", ttlSec.coerceAtLeast(5))
            .put("type", payloadType)
            .toString()
    }

    companion object {
        /**
         * Written as the type field of every payload.
         */
        const val payloadType: String = "door_open_v1"
    }
}
