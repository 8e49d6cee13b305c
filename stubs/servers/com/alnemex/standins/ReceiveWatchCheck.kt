/*
 * Issues a random challenge nonce valid five minutes, then in apply rebuilds the unsigned snapshot
 * lines and matches their SHA-256 against the posted digest. It verifies the owner signature and
 * each route signature over that digest, and refuses an identity_sequence below the last one
 * accepted for the token hash. It returns an ACK hashing the sequence and digest; the nonce is
 * removed even when a later check refuses.
 */
package com.alnemex.standins

/*
 * Stand-in side of the signed receive-watch snapshot (Fast Push broker, push indexer): rebuilds the
 * unsigned snapshot lines from the posted JSON, checks the owner's and every route's Schnorr
 * signature over "<domain>\n<sha256 of the lines>", and writes the ACK the app recomputes.
 */

import org.json.JSONObject

class ReceiveWatchCheck {
    private class Challenge(val deviceToken: String, val issuedAt: Long, val expiresAt: Long)
    private val challenges = HashMap<String, Challenge>()
    /** Accepted snapshots by device token hash: the last sequence and its routes. */
    val accepted = HashMap<String, JSONObject>()

    fun challenge(deviceToken: String, now: Long = System.currentTimeMillis()): JSONObject {
        val nonce = ServiceSignatures.nonce()
        challenges[nonce] = Challenge(deviceToken, now, now + 5 * 60_000)
        return JSONObject().put("ok", true).put("challenge_nonce", nonce).put("issued_at_millis", now)
            .put("challenge_expires_at_millis", now + 5 * 60_000)
    }

    /** Verifies [snapshot] for [deviceToken]; on success stores (put) or drops (delete) it and returns the ACK. */
    fun apply(deviceToken: String, snapshot: JSONObject, delete: Boolean, now: Long = System.currentTimeMillis()): JSONObject {
        val tokenSha = ServiceSignatures.sha256Hex(deviceToken)
        fun refuse(message: String): Nothing = throw StandInRefusal(401, message, "receive_watch_rejected")
        if (snapshot.optString("device_token_sha256") != tokenSha) refuse("snapshot is for another device token")
        val challenge = challenges.remove(snapshot.optString("challenge_nonce")) ?: refuse("unknown or used challenge nonce")
        if (challenge.deviceToken != deviceToken || challenge.expiresAt < now) refuse("challenge nonce expired")
        val routes = snapshot.optJSONArray("routes") ?: refuse("routes missing")
        val lines = mutableListOf<String>()
        listOf("type", "algorithm", "service", "platform", "provider", "network", "device_token_sha256", "owner_address",
            "owner_public_key_hex", "identity_sequence", "identity_updated_at_millis", "route_scope_sha256", "challenge_nonce",
            "issued_at_millis", "challenge_expires_at_millis").forEach { lines += "$it=${snapshot.opt(it) ?: ""}" }
        lines += "route_count=${routes.length()}"
        for (index in 0 until routes.length()) {
            val route = routes.getJSONObject(index)
            listOf("source", "address", "public_key_hex", "key_id").forEach { lines += "route.$index.$it=${route.optString(it)}" }
            lines += "route.$index.grace_until_millis=${if (route.has("grace_until_millis")) route.get("grace_until_millis") else ""}"
        }
        val digest = ServiceSignatures.sha256Hex(lines.joinToString("\n"))
        if (snapshot.optString("unsigned_snapshot_sha256") != digest) refuse("unsigned_snapshot_sha256 does not match the snapshot")
        if (!ServiceSignatures.verifyRawUtf8(snapshot.optString("owner_public_key_hex"), "ALNEMEX_RECEIVE_WATCH_OWNER_V1\n$digest", snapshot.optString("owner_signature_hex"))) {
            refuse("owner signature does not verify")
        }
        for (index in 0 until routes.length()) {
            val route = routes.getJSONObject(index)
            if (!ServiceSignatures.verifyRawUtf8(route.optString("public_key_hex"), "ALNEMEX_RECEIVE_WATCH_ROUTE_V1\n$digest", route.optString("signature_hex"))) {
                refuse("route $index signature does not verify")
            }
        }
        val sequence = snapshot.getLong("identity_sequence")
        val previous = accepted[tokenSha]?.getLong("identity_sequence") ?: -1L
        if (sequence < previous) throw StandInRefusal(409, "identity_sequence is older than the accepted one", "stale_sequence")
        if (delete) accepted.remove(tokenSha) else accepted[tokenSha] = snapshot
        return JSONObject().put("ok", true).put("accepted_sequence", sequence).put("snapshot_sha256", digest)
            .put("ack_sha256", ServiceSignatures.sha256Hex("ALNEMEX_RECEIVE_WATCH_ACK_V1\naccepted_sequence=$sequence\nsnapshot_sha256=$digest"))
            .put("accepted_at_millis", now)
    }
}
