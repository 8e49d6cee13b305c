/*
 * Posts an envelope's JSON through a replaceable transport, then returns a DoorControlResult or
 * throws DoorControlException.
 */
package com.alnemex.android.door

import org.json.JSONObject

class DoorControlClient(
    private val endpointUrl: String,
    private val transport: DoorControlTransport = UrlConnectionDoorControlTransport()
) {
    fun send(envelope: DirectDoorControlEnvelope): DoorControlResult {
        val response = transport.postJson(endpointUrl, envelope.toJson())
        // The body is parsed before the status is checked. A non-JSON error body therefore raises
        // the generic message, not the status code.
        val json = runCatching { JSONObject(response.body) }.getOrElse {
            throw DoorControlException("Door control returned an unexpected response.")
        }
        if (response.statusCode !in 200..299) {
            val message = json.optString("error").ifBlank { json.optString("detail") }
                .ifBlank { "Door control returned ${response.statusCode}." }
            throw DoorControlException(message)
        }
        return DoorControlResult.fromJson(json)
    }
}
