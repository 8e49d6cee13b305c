/*
 * Models a gateway challenge read from the nested challenge object of a JSON response; fromJson
 * throws AuthGatewayException when that object is missing.
 */
package com.alnemex.android.auth

import org.json.JSONObject

data class GatewayChallenge(
    val challengeId: String,
    val message: String,
    val expiresAt: String,
    val service: String,
) {
    companion object {
        @Throws(AuthGatewayException::class)
        fun fromJson(json: JSONObject): GatewayChallenge {
            val challenge = json.optJSONObject("challenge")
                ?: throw AuthGatewayException("Gateway response did not include a challenge.")
            return GatewayChallenge(
                challengeId = challenge.stringValue("challengeId"),
                message = challenge.stringValue("message"),
                expiresAt = challenge.stringValue("expiresAt"),
                service = challenge.stringValue("organizationSlug"),
            )
        }
    }
}
