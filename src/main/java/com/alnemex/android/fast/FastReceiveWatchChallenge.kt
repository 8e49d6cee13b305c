/*
 * Parses a receive-watch challenge from a JSON reply, accepting only an exact shape and a valid
 * time window; any deviation throws IllegalArgumentException from require.
 */
package com.alnemex.android.fast

import org.json.JSONObject

data class FastReceiveWatchChallenge(
    val nonce: String,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
) {
    companion object {
        fun fromJson(json: JSONObject): FastReceiveWatchChallenge {
            // The key set must match exactly; an extra or missing key fails even if the rest is
            // valid.
            require(json.keys().asSequence().toSet() ==
                setOf(
                    "ok",
                    "challenge_nonce",
                    "issued_at_millis",
                    "challenge_expires_at_millis"
                )) {
                "Unexpected Fast receive-watch challenge field"
            }
            // ok must be the boolean true itself; a string or number does not pass.
            require(json.get("ok") == true) { "Fast receive-watch challenge was not accepted" }
            val nonce = json.get("challenge_nonce")
            val issuedAt = json.get("issued_at_millis")
            val expiresAt = json.get("challenge_expires_at_millis")
            // The nonce must be a non-empty JSON string, not a number or null.
            require(nonce is String && nonce.isNotEmpty()) { "Invalid Fast receive-watch challenge nonce" }
            // Only integral numbers are accepted as timestamps
            require(issuedAt is Number && issuedAt !is Double && issuedAt !is Float) {
                "Invalid Fast receive-watch challenge issue time"
            }
            require(expiresAt is Number && expiresAt !is Double && expiresAt !is Float) {
                "Invalid Fast receive-watch challenge expiry"
            }
            return FastReceiveWatchChallenge(
                nonce = nonce,
                issuedAtMillis = issuedAt.toLong(),
                expiresAtMillis = expiresAt.toLong(),
            ).also {
                // Issue time must be positive and expiry strictly later; issued 1000 with expiry
                // 1000 is rejected.
                require(it.issuedAtMillis > 0L && it.expiresAtMillis > it.issuedAtMillis) {
                    "Invalid Fast receive-watch challenge window"
                }
            }
        }
    }
}
