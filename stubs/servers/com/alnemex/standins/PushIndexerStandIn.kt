/*
 * Stand-in for the push indexer https://notify.example (push/PushRegistrationClient): challenge
 * nonces (single use, two minutes), device registration and removal, the receive-watch snapshot,
 * direct presence hints, the profile avatar manifest and a wallet's push status. Each signed request
 * must carry an open nonce and a BIP340 signature by the wallet key of its address over the preimage
 * that protocol/PushAuthPreimage builds from the request's own fields; the receive-watch snapshot
 * must carry its owner's signature. No push is sent (FCM is not stood in); what is posted is kept
 * and answered from.
 */
package com.alnemex.standins

import com.alnemex.standins.StandInCrypto.hex
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class PushIndexerStandIn : HttpHandler {
    private class Device(val address: String, val watched: List<String>, var lastSeenMillis: Long)

    private val nonces = HashMap<String, Long>()
    private val devices = HashMap<String, Device>()
    private val manifests = HashMap<String, JSONObject>()
    val presenceHints = mutableListOf<JSONObject>()

    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

    /** Null when [body]'s auth holds an open nonce and the wallet's signature over [preimage]; else the refusal. */
    private fun refusal(body: JSONObject, tag: String, vararg fields: String): String? {
        val auth = body.optJSONObject("auth") ?: return "auth missing"
        val expires = nonces.remove(auth.optString("nonce")) ?: return "unknown or used challenge nonce"
        if (expires < System.currentTimeMillis()) return "expired challenge nonce"
        val address = auth.optString("wallet_address").trim().lowercase()
        val key = auth.optString("wallet_pubkey")
        val prefix = address.substringBefore(':')
        if (runCatching { StandInCrypto.encodeAddress(prefix, 0, StandInCrypto.unhex(key)) }.getOrNull() != address) {
            return "wallet_pubkey is not the key of wallet_address"
        }
        val preimage = (listOf(tag, auth.optString("nonce")) + fields + listOf(key, address, auth.optLong("timestamp_ms").toString(), auth.optLong("expires_at_ms").toString()))
            .joinToString("\n") { it.trim() }
        return if (StandInCrypto.verifyRawUtf8Schnorr(key, preimage, auth.optString("signature"))) null else "invalid wallet signature"
    }

    override fun handle(exchange: HttpExchange) = synchronized(this) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body = if (method == "GET") JSONObject() else exchange.jsonBody()
        val now = System.currentTimeMillis()
        val auth = body.optJSONObject("auth")
        val signer = auth?.optString("wallet_address").orEmpty().trim().lowercase()
        fun refuse(reason: String) = exchange.respond(401, JSONObject().put("error", reason))
        when {
            path == "/v1/push/challenge" -> {
                val nonce = hex(ByteArray(16).also { SecureRandom().nextBytes(it) })
                nonces[nonce] = now + 120_000
                exchange.respond(200, JSONObject().put("nonce", nonce).put("issued_at_ms", now).put("expires_at_ms", now + 120_000))
            }
            path == "/v1/push/register" -> {
                val watched = body.optJSONArray("watched_addresses").strings()
                refusal(
                    body, "ALNEMEX_PUSH_WALLET_AUTH_V1", "POST", path, body.optString("device_token"),
                    watched.joinToString(","), body.optString("primary_address"), "",
                )?.let(::refuse) ?: run {
                    devices[body.getString("device_token")] = Device(signer, watched, now)
                    exchange.respond(200, JSONObject().put("ok", true).put("registered", true))
                }
            }
            path == "/v1/push/unregister" -> {
                val device = devices[body.optString("device_token")]
                refusal(
                    body, "ALNEMEX_PUSH_WALLET_AUTH_V1", method, path, body.optString("device_token"),
                    device?.watched.orEmpty().joinToString(","), device?.address.orEmpty(), "",
                )?.let(::refuse) ?: run {
                    devices.remove(body.optString("device_token"))
                    exchange.respond(200, JSONObject().put("ok", true))
                }
            }
            path == "/v1/push/receive-watch" -> {
                val snapshot = body.optJSONObject("snapshot") ?: JSONObject()
                val unsigned = snapshot.optString("unsigned_snapshot_sha256")
                if (!StandInCrypto.verifyRawUtf8Schnorr(
                        snapshot.optString("owner_public_key_hex"), "ALNEMEX_RECEIVE_WATCH_OWNER_V1\n$unsigned", snapshot.optString("owner_signature_hex"),
                    )
                ) {
                    return refuse("invalid snapshot owner signature")
                }
                devices[body.optString("device_token")]?.lastSeenMillis = now
                val sequence = snapshot.optLong("identity_sequence")
                val ack = hex(StandInCrypto.sha256("ALNEMEX_RECEIVE_WATCH_ACK_V1\naccepted_sequence=$sequence\nsnapshot_sha256=$unsigned".toByteArray()))
                exchange.respond(
                    200,
                    JSONObject().put("ok", true).put("accepted_sequence", sequence).put("snapshot_sha256", unsigned)
                        .put("ack_sha256", ack).put("accepted_at_millis", now),
                )
            }
            path == "/v1/push/presence" -> {
                refusal(
                    body, "ALNEMEX_PUSH_PRESENCE_AUTH_V1", "POST", path, signer, body.optString("sender_address"),
                    body.optString("event_type"),
                )?.let { return refuse(it) }
                val recipient = body.optString("recipient_address").trim().lowercase()
                if (devices.values.none { recipient == it.address || recipient in it.watched.map(String::lowercase) }) {
                    return exchange.respond(503, JSONObject().put("error", "no active push target for direct presence hint"))
                }
                presenceHints += body
                exchange.respond(200, JSONObject().put("ok", true).put("accepted", true))
            }
            path == "/v1/push/profile/avatar-manifest" && method == "POST" -> {
                val recipients = body.optJSONArray("recipient_addresses").strings()
                refusal(
                    body, "ALNEMEX_PUSH_PROFILE_AVATAR_AUTH_V1", "POST", path, signer,
                    body.optLong("updated_at_ms").toString(), recipients.joinToString(","),
                )?.let(::refuse) ?: run {
                    manifests[body.optString("owner_address").trim().lowercase()] = JSONObject(body.toString()).apply { remove("auth"); put("emoji", opt("") ?: JSONObject.NULL) }
                    val notified = devices.values.count { it.address in recipients.map(String::lowercase) }
                    exchange.respond(200, JSONObject().put("notified_devices", notified).put("recipient_count", recipients.size))
                }
            }
            path == "/v1/push/profile/avatar-manifest" -> {
                val q = exchange.query()
                val manifest = manifests[q["owner_address"].orEmpty().trim().lowercase()]
                val changed = manifest != null && manifest.optLong("updated_at_ms") != q["known_updated_at_ms"]?.toLongOrNull()
                exchange.respond(200, JSONObject().put("changed", changed).put("manifest", if (changed) manifest else JSONObject.NULL))
            }
            path == "/v1/push/status/by-wallet-address" -> {
                val wallet = exchange.query()["wallet_address"].orEmpty().trim().lowercase()
                val mine = devices.values.filter { it.address == wallet }
                exchange.respond(
                    200,
                    JSONObject().put("wallet_address", wallet).put("registered", mine.isNotEmpty())
                        .put("last_seen_ms", mine.maxOfOrNull { it.lastSeenMillis } ?: JSONObject.NULL).put("device_count", mine.size),
                )
            }
            else -> exchange.respond(404, JSONObject().put("error", "unknown path $path"))
        }
    }
}
