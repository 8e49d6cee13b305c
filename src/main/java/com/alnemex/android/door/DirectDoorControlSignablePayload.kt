/*
 * Builds one JSON string from the request fields: trimmed ids, lowercased sender fields, a
 * constant type tag and version 1.
 */
package com.alnemex.android.door

import org.json.JSONObject

data class DirectDoorControlSignablePayload(
    val network: String,
    val senderAddress: String,
    val senderPublicKey: String,
    val controllerId: String,
    val payloadJson: String
) {
    /**
     * payloadJson is put as a plain string value, so it ends up escaped inside this JSON rather
     * than nested as an object.
     */
    fun toCanonicalJson(): String {
        return JSONObject()
            .put("controllerId", controllerId.trim())
            .put("network", network.trim())
            .put("payload", payloadJson)
            .put("senderAddress", senderAddress.trim().lowercase())
            .put("senderPublicKey", senderPublicKey.trim().lowercase())
            .put("type", signableType)
            .put("version", 1)
            .toString()
    }

    companion object {
        const val signableType = "door_direct_request_v1"
    }
}
