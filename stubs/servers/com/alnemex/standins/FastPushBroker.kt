package com.alnemex.standins

/*
 * Stand-in for the Fast Push broker (BuildConfig ALNEMEX_FAST_PUSH_BASE_URL), as fast/FastPushClient
 * calls it: registrations, the signed receive-watch, and sends kept as pending wakes per recipient
 * wallet and route alias until the recipient pulls (/pending) and acknowledges (/ack) them. There is
 * no FCM here, so a send is delivered by the recipient's pull. Every call needs the shared bearer.
 */

import org.json.JSONArray
import org.json.JSONObject

class FastPushBroker(private val sharedToken: String) : JsonService() {
    private class Registration(val wallet: String, val routeAlias: String, val provider: String, val deviceToken: String, val expiresAt: Long) {
        val key = ServiceSignatures.sha256Hex("$wallet\n$routeAlias\n$provider\n$deviceToken")
    }
    private val registrations = LinkedHashMap<String, Registration>()
    private val pending = ArrayList<JSONObject>()
    private val dedupe = HashMap<String, Long>()
    private val receiveWatch = ReceiveWatchCheck()

    override fun route(request: StandInRequest): StandInResponse {
        requireBearer(request, sharedToken)
        if (request.body.size > maxBodyBytes) refuse(413, "payload too large", "payload_too_large")
        val now = System.currentTimeMillis()
        pending.removeAll { it.optLong("expires_at_millis") in 1 until now }
        return when ("${request.method} ${request.path}") {
            "POST /v1/fast-push/register" -> ok(register(request.json, now))
            "DELETE /v1/fast-push/register" -> ok(unregister(request.json))
            "POST /v1/fast-push/receive-watch/challenge" -> ok(receiveWatch.challenge(request.json.text("device_token")))
            "PUT /v1/fast-push/receive-watch", "DELETE /v1/fast-push/receive-watch" ->
                ok(receiveWatch.apply(request.json.text("device_token"), request.json.getJSONObject("snapshot"), request.method == "DELETE"))
            "POST /v1/fast-push/send" -> ok(send(request.json, now))
            "GET /v1/fast-push/status" -> ok(JSONObject().put("registrations", registrations.size)
                .put("dedupe_entries", dedupe.size).put("pending_wakes", pending.size))
            "POST /v1/fast-push/pending" -> ok(pendingFor(request.json))
            "POST /v1/fast-push/ack" -> ok(ack(request.json))
            else -> notFound()
        }
    }

    private fun register(body: JSONObject, now: Long): JSONObject {
        val registration = Registration(body.text("wallet").lowercase(), body.text("route_alias"), body.text("provider"), body.text("device_token"), now + registrationMillis)
        registrations[registration.key] = registration
        return JSONObject().put("registration_key", registration.key).put("expires_at_millis", registration.expiresAt)
    }

    private fun unregister(body: JSONObject): JSONObject {
        val key = Registration(body.text("wallet").lowercase(), body.text("route_alias"), body.text("provider"), body.text("device_token"), 0).key
        val removed = registrations.remove(key) ?: notFound()
        return JSONObject().put("registration_key", removed.key).put("expires_at_millis", removed.expiresAt)
    }

    private fun send(body: JSONObject, now: Long): JSONObject {
        val id = body.text("fast_message_id")
        listOf("type", "from_wallet", "to_wallet", "route_alias", "payload_kind", "delivery_kind").forEach { body.text(it) }
        val expiresAt = body.optLong("expires_at_millis", 0L)
        if (expiresAt in 1 until now) refuse(410, "the message expired before it was sent", "expired")
        if (!body.has("envelope_ref") && !body.has("inline_envelope") && body.optString("receipt_state").isBlank()) {
            refuse(400, "envelope_ref, inline_envelope or receipt_state is required", "missing_envelope")
        }
        val dedupeKey = body.optString("dedupe_key").ifBlank { id }
        val targets = registrations.values.count { it.wallet == body.getString("to_wallet").lowercase() && it.routeAlias == body.getString("route_alias") && it.expiresAt > now }
        val deduped = dedupe.containsKey(dedupeKey)
        if (!deduped) {
            dedupe[dedupeKey] = now
            pending += JSONObject(body.toString())
        }
        return JSONObject().put("ok", true).put("accepted", true).put("deduped", deduped).put("fast_message_id", id)
            .put("target_count", targets).put("delivery_mode", "pending_pull")
    }

    private fun pendingFor(body: JSONObject): JSONObject {
        val wallet = body.text("wallet").lowercase()
        val aliases = body.optJSONArray("route_aliases")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        val wakes = pending.filter { it.getString("to_wallet").lowercase() == wallet && it.getString("route_alias") in aliases }
            .take(body.optInt("limit", 50).coerceIn(1, 250))
        return JSONObject().put("wakes", JSONArray(wakes))
    }

    private fun ack(body: JSONObject): JSONObject {
        val wallet = body.text("wallet").lowercase()
        val alias = body.text("route_alias")
        val id = body.text("fast_message_id")
        val before = pending.size
        pending.removeAll { it.getString("to_wallet").lowercase() == wallet && it.getString("route_alias") == alias && it.getString("fast_message_id") == id }
        return JSONObject().put("removed", before - pending.size)
    }

    private companion object {
        const val maxBodyBytes = 256 * 1024
        const val registrationMillis = 30L * 24 * 60 * 60 * 1000
    }
}
