/*
 * Runs the device-login exchange with an auth gateway. createChallenge and approveChallenge each
 * turn the AuthLink into an API base, ticket and approve token, then POST a JSON body through the
 * injected transport to an endpoint for that ticket. parseResponse then turns the reply into a
 * result. A missing link part, blank network, unparsable body or non-2xx status surfaces as
 * AuthGatewayException. approveChallenge posts back the challengeId and message of a
 * GatewayChallenge, such as one returned by createChallenge.
 */
package com.alnemex.android.auth

import java.net.URLEncoder
import kotlin.text.Charsets

import org.json.JSONObject

class AuthGatewayClient(
    private val transport: AuthGatewayTransport = UrlConnectionAuthGatewayTransport(),
) {
    fun createChallenge(link: AuthLink, identity: AuthIdentity): GatewayChallenge {
        val parts = validatedParts(link)
        val response = transport.postJson(
            url = parts.endpoint("challenge"),
            body = JSONObject()
                .put("approveToken", parts.approveToken)
                .put("address", identity.address)
                .put("network", identity.network)
                .put("origin", identity.origin)
                .toString(),
        )
        return GatewayChallenge.fromJson(parseResponse(response))
    }

    fun approveChallenge(
        link: AuthLink,
        challenge: GatewayChallenge,
        address: String,
        publicKeyHex: String,
        signature: String,
        network: String,
    ): ApprovalResult {
        val parts = validatedParts(link)
        // A network that is blank after trimming fails before any request is sent; the trimmed
        // value is what gets posted.
        val requestNetwork = network.trim().ifEmpty { null }
            ?: throw AuthGatewayException("Auth approval is missing wallet network.")
        val response = transport.postJson(
            url = parts.endpoint("approve"),
            body = JSONObject()
                .put("approveToken", parts.approveToken)
                .put("challengeId", challenge.challengeId)
                .put("message", challenge.message)
                .put("address", address)
                .put("signature", signature)
                .put("publicKey", publicKeyHex)
                .put("network", requestNetwork)
                .put(
                    "organizationSlug",
                    challenge.service.ifBlank { link.service.orEmpty() },
                )
                .toString(),
        )
        return ApprovalResult.fromJson(parseResponse(response))
    }

    private fun parseResponse(response: AuthGatewayResponse): JSONObject {
        // The body is parsed before the status is checked, so error replies can supply their own
        // message; a non-JSON body fails with the generic text even on a 2xx status.
        val json = runCatching { JSONObject(response.body) }
            .getOrElse { throw AuthGatewayException("Gateway returned an unexpected response.") }
        if (response.statusCode !in 200..299) {
            // The message comes from error, then detail, then a generic fallback; e.g. a 403 with
            // neither field gives "Gateway returned 403.".
            val message = json.stringValue("error").ifBlank {
                json.stringValue("detail")
            }.ifBlank {
                "Gateway returned ${response.statusCode}."
            }
            throw AuthGatewayException(message)
        }
        return json
    }

    private fun missingLinkParts(): AuthGatewayException =
        AuthGatewayException("Auth link is missing ticket, token, or api base.")

    /**
     * Every failing check throws the same generic message, so callers cannot tell which part was
     * missing.
     */
    private fun validatedParts(link: AuthLink): ValidatedLinkParts {
        if (!link.canRequestChallenge) {
            throw missingLinkParts()
        }
        val apiBase = AuthLink.normalizedApiBase(link.apiBase)
            ?: throw missingLinkParts()
        val ticket = link.ticket?.takeIf { AuthLink.isSafeTicket(it) }
            ?: throw missingLinkParts()
        val approveToken = link.approveTarget?.trim()?.ifEmpty { null }
            ?: throw missingLinkParts()
        return ValidatedLinkParts(
            apiBase = apiBase,
            ticket = ticket,
            approveToken = approveToken,
        )
    }

    private data class ValidatedLinkParts(
        val apiBase: String,
        val ticket: String,
        val approveToken: String,
    ) {
        fun endpoint(action: String): String {
            // Percent-encode the ticket as a single path segment
            val encodedTicket = URLEncoder.encode(
                ticket,
                Charsets.UTF_8.name(),
            ).replace("+", "%20").replace("*", "%2A").replace("%7E", "~", ignoreCase = true)
            return "$apiBase/auth/device-login/$encodedTicket/$action"
        }
    }
}
