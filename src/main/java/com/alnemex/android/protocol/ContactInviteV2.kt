/*
 * Models a version 2 contact invite and converts it to and from a deep link. Serializing
 * normalizes the fields into JSON with sorted keys. That JSON is wrapped by AlneMexPayloadCodec,
 * base64url-encoded and placed in the "p" query parameter. Parsing reverses this: parseDeepLink
 * checks the link, decodes the parameter and envelope, then hands the JSON to parse. The shared
 * helpers below clean strings by trimming them, dropping blank, "null" and "undefined" values, and
 * removing duplicates.
 */
package com.alnemex.android.protocol

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class ContactInviteV2(
    val mode: ContactInviteV2Mode,
    val inviteId: String,
    val ownerAddress: String,
    val ownerIdentityPubkey: String,
    val ownerDisplayName: String,
    val ownerAvatarRef: String? = null,
    val routeAliases: List<String> = emptyList(),
    val capabilities: List<String> = emptyList(),
    /** Only honoured for live invites, see [allowsAutoAccept]. */
    val autoAccept: Boolean = false,
    val createdAtMillis: Long,
    val expiresAtMillis: Long? = null,
    val signature: String? = null
) {
    val isLive: Boolean
        get() = mode == ContactInviteV2Mode.Live

    /**
     * canonicalJson writes this value rather than autoAccept, so a non-live invite always
     * serializes auto_accept as false.
     */
    val allowsAutoAccept: Boolean
        get() = isLive && autoAccept

    /**
     * Trims every string, lowercases the address and cleans the lists. Optional keys are added
     * only when they hold a value. Rendering with sorted keys makes equal invites give the same
     * string, e.g. ownerAddress " Bob@X " becomes "bob@x".
     */
    fun canonicalJson(includeSignature: Boolean = true): String {
        val root = JSONObject()
            .put("auto_accept", allowsAutoAccept)
            .put("capabilities", JSONArray(capabilities.normalizedList()))
            .put("created_at_ms", createdAtMillis)
            .put("invite_id", inviteId.trim())
            .put("kind", kind)
            .put("mode", mode.wireValue)
            .put("owner_address", ownerAddress.normalizedAddressForInvite())
            .put("owner_display_name", ownerDisplayName.trim())
            .put("owner_identity_pubkey", ownerIdentityPubkey.trim())
            .put("route_aliases", JSONArray(routeAliases.normalizedList()))
            .put("v", version)

        // Blank, "null" or "undefined" avatar refs leave the key out entirely instead of writing
        // an empty value.
        ownerAvatarRef.cleanOrNull()?.let { root.put("owner_avatar_ref", it) }
        expiresAtMillis?.let { root.put("expires_at_ms", it) }
        if (includeSignature) {
            signature.cleanOrNull()?.let { root.put("signature", it) }
        }
        return contactInviteCanonicalJson(root)
    }

    /**
     * Produces the same JSON as canonicalJson but without the signature key.
     */
    fun signableCanonicalJson(): String = canonicalJson(includeSignature = false)

    /**
     * The chain runs canonical JSON, then the codec envelope, then base64url; parseDeepLink undoes
     * these steps in reverse order.
     */
    fun encodedPayload(): String =
        ContactInviteBase64Url.encode(
            AlneMexPayloadCodec.encodeEnvelope(canonicalJson(includeSignature = true))
        )

    fun deepLink(): String = "$linkScheme://$linkHost/$linkPath?p=${encodedPayload()}"

    /**
     * The expiry time itself counts as expired, so expiresAtMillis 1000 with nowMillis 1000 gives
     * true; a null expiry never expires.
     */
    fun isExpired(nowMillis: Long): Boolean =
        expiresAtMillis != null && nowMillis >= expiresAtMillis

    companion object {
        const val version = 2
        const val kind = "contact_invite"
        const val linkScheme = "alnemex"
        const val linkHost = "contact-invite"
        const val linkPath = "v2"

        /**
         * Returns null for unparseable JSON, a wrong version or kind, an unknown mode, or a
         * missing required field. Each field is read from its snake_case key first, then from the
         * camelCase key.
         */
        fun parse(rawJson: String?): ContactInviteV2? {
            val root = rawJson?.trim()?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
            // "v" wins; when it is absent, "version" is used, so {"version":2} passes and a JSON
            // with neither key reads 0.
            if (root.optInt("v", root.optInt("version")) != version) return null
            if (root.optCleanString("kind")?.lowercase(Locale.US) != kind) return null

            val mode = ContactInviteV2Mode.fromWire(root.optCleanString("mode")) ?: return null
            // autoAccept is forced false for non-live modes, and a missing created time becomes 0.
            // The address is kept as given and is only lowercased when serialized.
            return ContactInviteV2(
                mode = mode,
                autoAccept = mode == ContactInviteV2Mode.Live &&
                    root.optBoolean("auto_accept", root.optBoolean("autoAccept", false)),
                inviteId = root.optCleanString("invite_id") ?: root.optCleanString("inviteId") ?: return null,
                ownerAddress = root.optCleanString("owner_address") ?: root.optCleanString("ownerAddress") ?: return null,
                ownerIdentityPubkey = root.optCleanString("owner_identity_pubkey")
                    ?: root.optCleanString("ownerIdentityPubkey")
                    ?: return null,
                ownerDisplayName = root.optCleanString("owner_display_name")
                    ?: root.optCleanString("ownerDisplayName")
                    ?: return null,
                ownerAvatarRef = root.optCleanString("owner_avatar_ref") ?: root.optCleanString("ownerAvatarRef"),
                routeAliases = root.optStringArray("route_aliases", "routeAliases"),
                capabilities = root.optStringArray("capabilities"),
                createdAtMillis = root.optInviteLongOrNull("created_at_ms")
                    ?: root.optInviteLongOrNull("createdAtMillis")
                    ?: 0L,
                expiresAtMillis = root.optInviteLongOrNull("expires_at_ms")
                    ?: root.optInviteLongOrNull("expiresAtMillis"),
                signature = root.optCleanString("signature")
            )
        }

        /**
         * Scheme and host are compared case-insensitively, and the path must be exactly "v2" once
         * slashes are stripped. Any failure at any step yields null.
         */
        fun parseDeepLink(raw: String?): ContactInviteV2? {
            val url = runCatching { URI(raw?.trim().orEmpty()) }.getOrNull() ?: return null
            if (url.scheme?.lowercase(Locale.US) != linkScheme) return null
            if (url.host?.lowercase(Locale.US) != linkHost) return null
            if (url.path.orEmpty().trim('/') != linkPath) return null
            // The raw query is not percent-decoded, so the "p" value reaches the base64url decoder
            // exactly as it appears in the link.
            val query = url.rawQuery.orEmpty()
            // The first non-blank "p" wins, e.g. "x=1&p=&p=abc" yields "abc"; a bare "p" with no
            // "=" counts as empty.
            val encoded = query.split("&")
                .asSequence()
                .mapNotNull { part ->
                    val index = part.indexOf("=")
                    val name = if (index >= 0) part.substring(0, index) else part
                    val value = if (index >= 0) part.substring(index + 1) else ""
                    if (name == "p" && value.isNotBlank()) value else null
                }
                .firstOrNull()
                ?: return null
            val envelope = ContactInviteBase64Url.decodeString(encoded) ?: return null
            val payload = AlneMexPayloadCodec.decodeEnvelope(envelope) ?: return null
            return parse(payload)
        }
    }
}

/**
 * distinct keeps the first occurrence of each value, so the original order survives.
 */
internal fun List<String>.normalizedList(): List<String> =
    mapNotNull { it.cleanOrNull() }
        .distinct()

internal fun String.normalizedAddressForInvite(): String = trim().lowercase(Locale.US)

/**
 * Any casing of the literal text counts as absent, e.g. " NULL " and "Undefined" both give null.
 */
internal fun String?.cleanOrNull(): String? =
    this?.trim()
        ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) && !it.equals("undefined", ignoreCase = true) }

/**
 * A key that is present but holds a blank, "null" or "undefined" value also gives null, the same
 * as a missing key.
 */
internal fun JSONObject.optCleanString(name: String): String? =
    if (has(name)) optString(name).cleanOrNull() else null

/**
 * A present key whose value is not numeric gives optLong's default of 0, not null.
 */
internal fun JSONObject.optInviteLongOrNull(name: String): Long? =
    if (has(name)) optLong(name) else null

/**
 * The first name that holds an array wins, even an empty one: route_aliases [] with routeAliases
 * ["a"] gives an empty list.
 */
internal fun JSONObject.optStringArray(vararg names: String): List<String> {
    for (name in names) {
        val array = optJSONArray(name) ?: continue
        val values = mutableListOf<String>()
        for (i in 0 until array.length()) {
            array.optString(i).cleanOrNull()?.let(values::add)
        }
        return values.distinct()
    }
    return emptyList()
}

/**
 * Keys are sorted in String order and written without whitespace, recursing into nested values,
 * e.g. {"b":1,"a":"x"} becomes {"a":"x","b":1}.
 */
internal fun contactInviteCanonicalJson(json: JSONObject): String =
    json.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
        "${JSONObject.quote(key)}:${contactInviteCanonicalValue(json.get(key))}"
    }

private fun contactInviteCanonicalArray(array: JSONArray): String =
    (0 until array.length()).joinToString(",", "[", "]") { index ->
        contactInviteCanonicalValue(array.get(index))
    }

/**
 * Numbers use toString, so a Long 5 gives 5 and a Double 1.0 gives 1.0. Unknown types are written
 * as quoted text.
 */
private fun contactInviteCanonicalValue(value: Any?): String =
    when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> contactInviteCanonicalJson(value)
        is JSONArray -> contactInviteCanonicalArray(value)
        is String -> JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }
