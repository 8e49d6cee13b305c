package com.alnemex.standins

/*
 * Stand-in for the device-login (auth) gateway (https://pos.vendor.example/api), as
 * auth/AuthGatewayClient calls it. A vendor site opens a login ticket with [openTicket] (its side is
 * no app call) and shows the link; the app asks for a challenge with the ticket's approve token and
 * approves it with the wallet's raw UTF-8 Schnorr signature over the challenge message, checked
 * against publicKey, which must be the key of the address. [ticketState] is what the site polls.
 */

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class AuthGateway : JsonService() {
    private class Ticket(val approveToken: String, val organizationSlug: String, val expiresAt: Instant) {
        var challenge: JSONObject? = null
        var approvedAddress: String? = null
        var sessionId: String? = null
    }
    private val tickets = HashMap<String, Ticket>()

    /** Returns the ticket id and its approve token. */
    fun openTicket(organizationSlug: String, validFor: java.time.Duration = java.time.Duration.ofMinutes(5)): Pair<String, String> = synchronized(this) {
        val ticket = "T-" + ServiceSignatures.nonce(8)
        val token = ServiceSignatures.nonce(16)
        tickets[ticket] = Ticket(token, organizationSlug, Instant.now().plus(validFor))
        ticket to token
    }

    /** The address that approved [ticket], or null while it is open. */
    fun ticketState(ticket: String): String? = synchronized(this) { tickets[ticket]?.approvedAddress }

    override fun route(request: StandInRequest): StandInResponse {
        val parts = request.path.removePrefix("/api/auth/device-login/").split('/')
        if (request.method != "POST" || parts.size != 2) notFound()
        val ticket = tickets[java.net.URLDecoder.decode(parts[0], "UTF-8")] ?: notFound()
        val body = request.json
        if (body.optString("approveToken") != ticket.approveToken) refuse(403, "approve token does not match", "bad_token")
        if (ticket.expiresAt.isBefore(Instant.now())) refuse(410, "login ticket expired", "expired")
        if (ticket.approvedAddress != null) refuse(409, "login ticket already approved", "used")
        return when (parts[1]) {
            "challenge" -> {
                val address = body.text("address")
                val message = listOf("AlneMex device login", "organization=${ticket.organizationSlug}", "origin=${body.optString("origin")}",
                    "address=$address", "network=${body.text("network")}", "nonce=${ServiceSignatures.nonce()}", "expiresAt=${ticket.expiresAt}").joinToString("\n")
                val challenge = JSONObject().put("challengeId", UUID.randomUUID().toString()).put("message", message)
                    .put("expiresAt", ticket.expiresAt.toString()).put("organizationSlug", ticket.organizationSlug).put("address", address)
                ticket.challenge = challenge
                ok(JSONObject().put("challenge", challenge))
            }
            "approve" -> {
                val challenge = ticket.challenge ?: refuse(409, "no challenge was issued", "no_challenge")
                if (body.optString("challengeId") != challenge.getString("challengeId") || body.optString("message") != challenge.getString("message")) {
                    refuse(400, "challenge does not match", "challenge_mismatch")
                }
                val address = body.text("address")
                if (address != challenge.getString("address")) refuse(400, "address differs from the challenged one", "address_mismatch")
                val key = body.text("publicKey")
                if (KaspaAddressKeys.schnorrKeyHex(address) != key.takeLast(64).lowercase()) refuse(401, "publicKey is not the key of address", "key_mismatch")
                if (!ServiceSignatures.verifyRawUtf8(key, challenge.getString("message"), body.text("signature"))) refuse(401, "signature does not verify", "bad_signature")
                ticket.approvedAddress = address
                ticket.sessionId = "sess_" + ServiceSignatures.nonce(12)
                ok(JSONObject().put("approved", true).put("status", "approved").put("sessionId", ticket.sessionId).put("message", "Anmeldung bestaetigt"))
            }
            else -> notFound()
        }
    }
}
