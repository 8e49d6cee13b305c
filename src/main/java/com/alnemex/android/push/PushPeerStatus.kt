/*
 * Holds a wallet's push registration status, built from a JSON object by fromJson.
 */
package com.alnemex.android.push

import org.json.JSONObject

data class PushPeerStatus(
    val walletAddress: String,
    val registered: Boolean,
    val lastSeenMs: ULong?,
    val deviceCount: Int,
) {
    companion object {
        fun fromJson(json: JSONObject): PushPeerStatus {
            // Missing keys throw JSONException; a JSON null last_seen_ms gives null, and a
            // negative value wraps on ULong conversion.
            return PushPeerStatus(
                walletAddress = json.getString("wallet_address"),
                registered = json.getBoolean("registered"),
                lastSeenMs = if (json.isNull("last_seen_ms")) null else json.getLong("last_seen_ms").toULong(),
                deviceCount = json.getInt("device_count"),
            )
        }
    }
}
