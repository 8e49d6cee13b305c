/*
 * Serializes a signed message, its signature and a signature mode, which defaults to raw UTF-8,
 * into a three-field JSON object string.
 */
package com.alnemex.android.door

import org.json.JSONObject

data class DirectDoorControlEnvelope(
    val signableMessage: String,
    val signature: String,
    val signatureMode: String = "raw_utf8"
) {
    fun toJson(): String {
        return JSONObject()
            .put("signableMessage", signableMessage)
            .put("signature", signature)
            .put("signatureMode", signatureMode)
            .toString()
    }
}
