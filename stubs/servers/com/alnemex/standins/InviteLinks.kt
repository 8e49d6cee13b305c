/*
 * A POST to /v1/invite-links draws slugs from ServiceSignatures.nonce until one is unused and
 * keeps only the payload's type, deep_link and creation time under it. A GET of
 * /v1/invite-links/{slug} reads that map back, and group links get a join/ prefix in the returned
 * url.
 */
package com.alnemex.standins

/*
 * Stand-in for the contact/group invite-links service (BuildConfig ALNEMEX_INVITE_LINKS_BASE_URL,
 * default https://invites.example), as protocol/ContactInviteLinkClient calls it: creating a short
 * link needs the shared bearer and stores the invite payload under a new slug; resolving a slug
 * answers that payload until it expires. The success flag sits under the key "" that the app reads.
 */

import org.json.JSONObject

class InviteLinks(private val sharedToken: String, private val publicHost: String = "invites.example") : JsonService() {
    private class Link(val payload: JSONObject, val kind: String, val expiresAt: Long, val permanent: Boolean)
    private val links = HashMap<String, Link>()

    override fun route(request: StandInRequest): StandInResponse {
        val now = System.currentTimeMillis()
        if (request.method == "POST" && request.path == "/v1/invite-links") {
            if (request.header("Authorization").isNullOrBlank()) refuse(401, "invite_link_token_missing", "invite_link_token_missing")
            requireBearer(request, sharedToken)
            val body = request.json
            val payload = body.getJSONObject("payload")
            val deepLink = payload.text("deep_link")
            if (!payload.optString("type").startsWith("alnemex_")) refuse(400, "unknown payload type", "bad_payload")
            val kind = body.optString("link_kind").ifBlank { "contact" }
            if (kind != "contact" && kind != "group") refuse(400, "link_kind must be contact or group", "bad_kind")
            val permanent = body.optBoolean("permanent", false)
            val expiresAt = if (permanent) permanentExpiry else now + body.optLong("ttl_seconds", 30L * 86_400).coerceIn(60, 365L * 86_400) * 1000
            var slug: String
            do slug = ServiceSignatures.nonce(6) while (slug in links)
            links[slug] = Link(JSONObject().put("type", payload.getString("type")).put("deep_link", deepLink)
                .put("created_at_millis", payload.optLong("created_at_millis", now)), kind, expiresAt, permanent)
            val path = if (kind == "group") "join/$slug" else slug
            return ok(JSONObject().put("", true).put("url", "https://$publicHost/$path").put("link_kind", kind)
                .put("permanent", permanent).put("expires_at_millis", expiresAt))
        }
        val slug = request.path.removePrefix("/v1/invite-links/")
        if (request.method != "GET" || slug.contains('/')) notFound()
        val link = links[slug] ?: notFound()
        if (link.expiresAt < now) refuse(410, "invite link expired", "expired")
        return ok(JSONObject().put("", true).put("payload", link.payload).put("link_kind", link.kind).put("expires_at_millis", link.expiresAt))
    }

    private companion object {
        const val permanentExpiry = 253402300799999L
    }
}
