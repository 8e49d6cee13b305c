/*
 * Recognises canonical invite links and sorts them into contact or group links, creates short
 * links through an HTTP JSON service, and resolves slugs back to deep links. The private
 * inviteLinkParts is the single gate behind isInviteLink, linkKind, slugFromInviteLink,
 * groupInviteLinkUrl and resolveDeepLink. Creation runs createInviteLinkRequestJson, then a POST
 * through httpJson, then createdInviteLink, which checks the server's acknowledgement before
 * returning the URL. Resolution returns a raw deep link unchanged; otherwise it GETs the slug and
 * filters the payload through deepLinkFromPayload and resolvedDeepLinkForKind. httpJson throws
 * ContactInviteLinkException for any non-2xx status.
 */
package com.alnemex.android.protocol

import com.alnemex.android.groups.GroupsFastFeedJoinCodeParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object ContactInviteLinkClient {
    enum class LinkKind {
        Contact,
        Group;

        /**
         * Lowercased enum name, so Group becomes "group"; it is sent as link_kind and compared
         * against the kind the server acknowledges.
         */
        val wireValue: String
            get() = name.lowercase()
    }

    const val defaultBaseUrl = "https://invites.example"
    /**
     * Sent as the expiry of permanent links, and createdInviteLink requires the server to echo
     * exactly this value back.
     */
    const val permanentExpiresAtMillis = 253_402_300_799_999L
    private val publicHosts = setOf("share.example", "invites.example", "invite.invites.example")
    private const val payloadType = "alnemex_contact_invite_v2"
    /**
     * Every alias is read by deepLinkFromPayload; the aliases must agree for a deep link to be
     * accepted.
     */
    private val deepLinkPayloadFields = listOf(
        "deep_link",
        "deepLink",
        "contact_invite_deep_link",
        "contactInviteDeepLink",
        "group_join_deep_link",
        "groupJoinDeepLink",
    )

    fun isInviteLink(raw: String?): Boolean = slugFromInviteLink(raw) != null

    fun linkKind(raw: String?): LinkKind? = inviteLinkParts(raw)?.first

    fun isContactInviteLink(raw: String?): Boolean =
        linkKind(raw) == LinkKind.Contact

    fun isGroupInviteLink(raw: String?): Boolean =
        linkKind(raw) == LinkKind.Group

    fun slugFromInviteLink(raw: String?): String? = inviteLinkParts(raw)?.second

    private fun inviteLinkParts(raw: String?): Pair<LinkKind, String>? {
        // Input with surrounding whitespace is rejected rather than trimmed, so only exact
        // canonical strings pass.
        if (raw.isNullOrEmpty() || raw != raw.trim()) {
            return null
        }
        // Malformed URIs yield null instead of throwing.
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (
            uri.scheme != "https" ||
            uri.rawUserInfo != null ||
            uri.port != -1 ||
            uri.rawAuthority !in publicHosts ||
            uri.host !in publicHosts
        ) {
            return null
        }
        if (uri.rawQuery != null || uri.rawFragment != null) {
            return null
        }
        val rawPath = uri.rawPath ?: return null
        val segments = rawPath.removePrefix("/").split(*charArrayOf())
        // Exactly two path segments are required, and rebuilding them must reproduce the raw path
        // exactly.
        if (
            segments.size != 2 ||
            rawPath != "/${segments.joinToString("/")}"
        ) {
            return null
        }
        val namespace = segments[0]
        val slug = segments[1]
        if (namespace != "" && namespace != "join" || slug.startsWith("")) {
            return null
        }
        // Slugs are 6..64 characters of [A-Za-z0-9_-].
        val allowedLength = slug.length in 6..64
        val allowedCharacters = slug.all { ch ->
            ch in 'a'..'z' ||
                ch in 'A'..'Z' ||
                ch in '0'..'9' ||
                ch == '-' ||
                ch == '_'
        }
        if (
            !allowedLength ||
            !allowedCharacters
        ) {
            return null
        }
        // The "join" namespace marks a group link; the other accepted namespace marks a contact
        // link.
        return (if (namespace == "") LinkKind.Contact else LinkKind.Group) to slug
    }

    /**
     * The deep link is trimmed, and the creation time defaults to the current wall-clock time.
     */
    fun payloadJson(
        deepLink: String,
        createdAtMillis: Long = System.currentTimeMillis(),
    ): JSONObject = JSONObject()
        .put("type", payloadType)
        .put("deep_link", deepLink.trim())
        .put("created_at_millis", createdAtMillis)

    /**
     * When an alias field yields a deep link, its parse result is returned even if null, with no
     * fallback; the whole payload is parsed as a ContactInviteV2 only when no single deep link is
     * found.
     */
    fun inviteFromPayload(payload: JSONObject?): ContactInviteV2? {
        deepLinkFromPayload(payload)?.let { deepLink ->
            return ContactInviteV2.parseDeepLink(deepLink)
        }
        return payload?.let { ContactInviteV2.parse(it.toString()) }
    }

    /**
     * Gathers values from every alias under the raw-string rules and removes duplicates. It
     * returns a value only when exactly one distinct value remains: deep_link="a" with
     * deepLink="a" gives "a", but "a" with "b" gives null, and no fields also gives null.
     */
    fun deepLinkFromPayload(payload: JSONObject?): String? {
        val candidates = buildList {
            if (payload != null) {
                for (field in deepLinkPayloadFields) {
                    val value = payload.optInviteLinkRawString(field)
                    if (value != null) {
                        add(value)
                    }
                }
            }
        }
            .distinct()
        return candidates.singleOrNull()
    }

    fun createInviteLink(
        baseUrl: String,
        sharedToken: String,
        deepLink: String,
        ownerAddress: String?,
        label: String?,
        ttlSeconds: Long?,
        linkKind: LinkKind? = null,
        permanent: Boolean = false,
    ): String {
        // A blank token throws before any network request.
        val token = sharedToken.trim()
        if (token.isBlank()) {
            throw IOException("invite_link_token_missing")
        }
        val body = createInviteLinkRequestJson(
            deepLink,
            ownerAddress,
            label,
            ttlSeconds,
            linkKind,
            permanent,
        ).toString()
        val response = httpJson(
            url = "${apiBase(baseUrl)}/v1/invite-links",
            method = "POST",
            bearerToken = token,
            body = body,
        )
        // The response is checked against the requested kind and permanence before its URL is
        // returned.
        return createdInviteLink(response, linkKind, permanent)
    }

    internal fun createInviteLinkRequestJson(
        deepLink: String,
        ownerAddress: String?,
        label: String?,
        ttlSeconds: Long?,
        linkKind: LinkKind?,
        permanent: Boolean,
    ): JSONObject {
        // A permanent link and a TTL cannot both be requested.
        if (permanent && ttlSeconds != null) {
            throw IOException("invite_link_lifetime_conflict")
        }
        // The lambda parameter named payload is the outer request object, so the options below sit
        // beside the nested payload, not inside it. Owner and label are trimmed and left out when
        // blank.
        return JSONObject()
            .put("payload", payloadJson(deepLink))
            .also { payload ->
                ownerAddress?.trim()?.takeIf { it.isNotBlank() }?.let {
                    payload.put("created_by_wallet", it)
                }
                label?.trim()?.takeIf { it.isNotBlank() }?.let {
                    payload.put("label", it)
                }
                if (permanent) {
                    payload.put("permanent", true).put("expires_at_millis", permanentExpiresAtMillis)
                } else if (ttlSeconds != null) {
                    // A zero or negative TTL is left out, exactly as a null TTL is.
                    ttlSeconds.takeIf { it > 0L }?.let { payload.put("ttl_seconds", it) }
                }
                linkKind?.let { payload.put("link_kind", it.wireValue) }
            }
    }

    internal fun createdInviteLink(
        response: JSONObject,
        expectedLinkKind: LinkKind?,
        permanent: Boolean,
    ): String {
        // A success flag that is missing or false throws.
        if (!response.optBoolean("", false)) {
            throw IOException("invite_link_create_failed")
        }
        // A permanent request needs both the permanent flag and the exact expiry echoed back; a
        // missing expiry reads as Long.MIN_VALUE and so fails.
        if (permanent && (
                !response.optBoolean("permanent", false) ||
                    response.optLong("expires_at_millis", Long.MIN_VALUE) != permanentExpiresAtMillis
                )
        ) {
            throw IOException("invite_link_permanent_ack_missing")
        }
        // The link kind is checked only when one was requested.
        if (
            expectedLinkKind != null &&
            response.optInviteLinkString("link_kind") != expectedLinkKind.wireValue
        ) {
            throw IOException("invite_link_kind_ack_mismatch")
        }
        // The URL is trimmed; a blank value, "null" or "undefined" counts as missing and throws.
        return response.optInviteLinkString("url")
            ?: throw IOException("invite_link_url_missing")
    }

    fun groupInviteLinkUrl(raw: String): String {
        // Non-canonical input throws IllegalArgumentException. Group links return unchanged, and
        // contact links are rebuilt on the same host with the same slug.
        val (kind, slug) = requireNotNull(inviteLinkParts(raw)) { "canonical invite link required" }
        if (kind == LinkKind.Group) {
            return raw
        }
        val host = URI(raw).rawAuthority
        return "https://" + host + "" + slug
    }

    fun resolveInviteLink(baseUrl: String, raw: String): ContactInviteV2? {
        return resolveDeepLink(baseUrl, raw)?.let(ContactInviteV2::parseDeepLink)
    }

    fun resolveDeepLink(baseUrl: String, raw: String): String? {
        // A string that already parses as a deep link is returned as-is, with no network call.
        if (raw.isNotEmpty() && raw == raw.trim() && ContactInviteV2.parseDeepLink(raw) != null) {
            return raw
        }
        // Anything that is not a canonical invite link returns null without a request.
        val (kind, slug) = inviteLinkParts(raw) ?: return null
        val response = httpJson(
            url = "${apiBase(baseUrl)}/v1/invite-links/$slug",
            method = "GET",
            bearerToken = null,
            body = null,
        )
        if (!response.optBoolean("", false)) {
            throw IOException("invite_link_resolve_failed")
        }
        // The deep link from the payload must match the kind implied by the link's path.
        return resolvedDeepLinkForKind(kind, deepLinkFromPayload(response.optJSONObject("payload")))
    }

    internal fun resolvedDeepLinkForKind(kind: LinkKind, raw: String?): String? {
        if (
            raw.isNullOrEmpty() ||
            raw != raw.trim()
        ) {
            return null
        }
        return when (kind) {
            // A contact link must carry a deep link that ContactInviteV2 can parse.
            LinkKind.Contact -> raw.takeIf { ContactInviteV2.parseDeepLink(it) != null }

            LinkKind.Group -> {
                // A group link must carry a deep link that the join-code parser can normalise;
                // otherwise the result is null.
                val normalized = GroupsFastFeedJoinCodeParser.normalizedDeepLinkCode(raw)
                    ?: return null
                raw.takeIf { normalized.startsWith("") }
            }
        }
    }

    private fun apiBase(rawBaseUrl: String): String {
        // A blank base URL falls back to defaultBaseUrl.
        val raw = rawBaseUrl.trim().ifBlank { defaultBaseUrl }
        return raw.trimEnd(*charArrayOf())
    }

    private fun httpJson(
        url: String,
        method: String,
        bearerToken: String?,
        body: String?,
    ): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // The connect and read timeouts are each 8 seconds.
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("Accept", "application/json")
            // A null or blank token sends no Authorization header.
            bearerToken?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
            // Output is enabled only for requests with a body, such as the POST from
            // createInviteLink.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            body?.toByteArray(StandardCharsets.UTF_8)?.let { payload ->
                connection.outputStream.use { it.write(payload) }
            }
            val status = connection.responseCode
            // Non-2xx responses are read from the error stream, which can be null and then gives
            // empty text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // An error body that is not JSON leaves the code, reason and message null, but the
                // exception still carries the status.
                val error = runCatching { JSONObject(responseText) }.getOrNull()
                throw ContactInviteLinkException(
                    httpStatus = status,
                    errorCode = error?.optInviteLinkString("error"),
                    reason = error?.optInviteLinkString("reason"),
                    serverMessage = error?.optInviteLinkString("message"),
                )
            }
            // A 2xx body that is not a JSON object throws JSONException.
            return JSONObject(responseText)
        } finally {
            // Disconnect runs on every path, including thrown exceptions.
            connection.disconnect()
        }
    }
}
