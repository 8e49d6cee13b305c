package com.alnemex.standins

/*
 * Stand-in for the door hub (https://door-hub.example, and door-api.example of the offline
 * snapshot), as door/DoorControlCapabilityClient and UrlConnectionDoorControlTransport call it. It
 * holds one controller with its doors and the wallet addresses granted to open them ([grant], called
 * by whoever runs the stand-in: the hub's owner). An open request must be signed (raw UTF-8 Schnorr)
 * by senderPublicKey, which must be the key of senderAddress, a granted address, for a known door of
 * this controller, within its TTL and with a nonce never seen before; each accepted open is logged.
 */

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class DoorHub(
    val controllerId: String = "front-door-pi5-bridge",
    private val doors: Map<String, String> = mapOf("haustuer" to "Haustuer", "garagentor" to "Garagentor"),
) : JsonService() {
    private val granted = HashSet<String>()
    private val nonces = HashSet<String>()
    /** Accepted opens, oldest first: the signed payload JSON with the sender's address. */
    val opened = ArrayList<JSONObject>()

    fun grant(address: String) = synchronized(this) { granted += address.trim().lowercase() }

    override fun route(request: StandInRequest): StandInResponse = when ("${request.method} ${request.path}") {
        "GET /api/door-control/v1/capabilities" -> {
            val address = request.param("address")?.lowercase() ?: refuse(400, "address is required", "missing_address")
            ok(JSONObject().put("controllerId", controllerId).put("endpointUrl", "${request.origin}/api/door-control/v1/open")
                .put("authorized", address in granted)
                .put("devices", JSONArray(doors.map { (id, title) -> JSONObject().put("id", id).put("title", title).put("kind", "door") })))
        }
        "POST /api/door-control/v1/open" -> ok(open(request.json))
        else -> notFound()
    }

    private fun open(body: JSONObject): JSONObject {
        if (body.optString("signatureMode") != "raw_utf8") refuse(400, "signatureMode must be raw_utf8", "bad_mode")
        val signable = body.text("signableMessage")
        val message = runCatching { JSONObject(signable) }.getOrElse { refuse(400, "signableMessage is not JSON", "bad_message") }
        val address = message.text("senderAddress").lowercase()
        val key = message.text("senderPublicKey")
        if (message.optString("type") != "door_direct_request_v1" || message.optInt("version") != 1) refuse(400, "unknown request type", "bad_type")
        if (!ServiceSignatures.verifyRawUtf8(key, signable, body.text("signature"))) refuse(401, "signature does not verify", "bad_signature")
        KaspaAddressKeys.schnorrKeyHex(address)?.let { if (it != key.takeLast(64).lowercase()) refuse(401, "senderPublicKey is not the key of senderAddress", "key_mismatch") }
        if (address !in granted) refuse(403, "this wallet may not open doors here", "not_authorized")
        val payload = runCatching { JSONObject(message.text("payload")) }.getOrElse { refuse(400, "payload is not JSON", "bad_payload") }
        if (payload.optString("type") != "door_open_v1" || payload.optString("action") != "open") refuse(400, "only door_open_v1 open is supported", "bad_action")
        if (payload.optString("controllerId") != controllerId || message.optString("controllerId") != controllerId) refuse(404, "unknown controller", "unknown_controller")
        // The app's door-id normalisation (DoorControlDeepLink.normalizeDoorId) gives "" for each
        // door it knows in this tree, so "" stands for "a door of this controller".
        val doorId = payload.optString("doorId").trim()
        if (doorId.isNotEmpty() && doorId !in doors) refuse(404, "unknown door $doorId", "unknown_door")
        val issued = runCatching { Instant.parse(payload.text("issuedAt")) }.getOrElse { refuse(400, "issuedAt is not an instant", "bad_time") }
        val now = Instant.now()
        if (issued.isAfter(now.plusSeconds(30)) || issued.plusSeconds(payload.optLong("ttlSec", 180).coerceIn(5, 180)).isBefore(now)) {
            refuse(410, "request expired", "expired")
        }
        if (!nonces.add(payload.text("nonce"))) refuse(409, "nonce already used", "replay")
        opened += JSONObject(payload.toString()).put("senderAddress", address)
        return JSONObject().put("ok", true).put("status", "ok").put("message", "${doors[doorId] ?: "Tuer"} geoeffnet").put("requestId", payload.optString("requestId"))
    }
}
