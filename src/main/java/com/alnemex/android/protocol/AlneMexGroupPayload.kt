/*
 * Converts group events to and from JSON strings. `build` writes trimmed fields, lowercased and
 * deduplicated participants, and only the optional fields that carry a value. `parseOrNull` reads
 * such a string into `ParsedAlneMexGroupEvent`, returning null for blank, non-JSON or unrecognised
 * input, and accepts either camelCase or snake_case keys for several fields. The private
 * extensions at the end handle address cleanup, seconds-versus-milliseconds timestamps and lenient
 * booleans for the parser.
 */
package com.alnemex.android.protocol

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object AlneMexGroupPayload {
    fun build(
        type: String,
        groupId: String,
        eventId: String,
        groupName: String?,
        createdBy: String?,
        actorAddress: String,
        participants: List<String>,
        createdAtMillis: Long,
        targetAddress: String? = null,
        groupMessageId: String? = null,
        message: String? = null,
        avatarEmoji: String? = null,
        avatarImageBase64: String? = null,
        avatarUpdatedAtMillis: Long? = null,
        avatarEventId: String? = null
    ): String {
        val json = JSONObject()
            .put("type", type)
            .put("groupId", groupId.trim())
            .put("eventId", eventId.trim())
            .put("groupName", groupName?.trim().orEmpty())
            .put("createdBy", createdBy?.trim().orEmpty())
            .put("createdAtMillis", createdAtMillis)
            .put("actorAddress", actorAddress.trim())
            .put("participants", JSONArray(participants.normalizedAddresses()))
        // Optional string fields that are blank after trimming are left out, so the parser sees
        // them as absent. `message` is the exception: it is written untrimmed whenever it is
        // non-null.
        targetAddress?.trim()?.takeIf { it.isNotEmpty() }?.let { json.put("targetAddress", it) }
        groupMessageId?.trim()?.takeIf { it.isNotEmpty() }?.let { json.put("groupMessageId", it) }
        message?.let { json.put("message", it) }
        avatarEmoji?.trim()?.takeIf { it.isNotEmpty() }?.let { json.put("avatarEmoji", it) }
        avatarImageBase64?.trim()?.takeIf { it.isNotEmpty() }?.let { json.put("avatarImageBase64", it) }
        // Non-positive timestamps are omitted, which matches the parser dropping values that are
        // not above zero.
        avatarUpdatedAtMillis?.takeIf { it > 0L }?.let { json.put("avatarUpdatedAtMillis", it) }
        avatarEventId?.trim()?.takeIf { it.isNotEmpty() }?.let { json.put("avatarEventId", it) }
        return json.toString()
    }

    fun parseOrNull(raw: String?): ParsedAlneMexGroupEvent? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val json = runCatching { JSONObject(trimmed) }.getOrNull() ?: return null
        val type = json.optString("type").trim()
        // Only types shaped like "group_..._v1" are accepted; for example "group_create_v1"
        // passes, while "group_create_v2" returns null.
        if (!type.startsWith("group_") || !type.endsWith("_v1")) return null
        val groupId = json.optString("groupId").trim()
        if (groupId.isEmpty()) return null
        // Events without an id get a deterministic one derived from their content.
        val eventId = json.optString("eventId").trim().ifEmpty { stableEventId(groupId, type, trimmed) }
        return ParsedAlneMexGroupEvent(
            type = type,
            groupId = groupId,
            eventId = eventId,
            groupName = json.cleanString("groupName"),
            createdBy = json.cleanString("createdBy"),
            createdAtMillis = json.optLongCompat("createdAt", "createdAtMillis"),
            actorAddress = json.cleanString("actorAddress"),
            targetAddress = json.cleanString("targetAddress"),
            groupMessageId = json.cleanString("groupMessageId"),
            message = json.cleanString("message"),
            participants = json.optJSONArray("participants").toAddressList(),
            raw = trimmed,
            avatarEmoji = json.cleanString("avatarEmoji") ?: json.cleanString("avatar_emoji"),
            avatarImageBase64 = json.cleanString("avatarImageBase64") ?: json.cleanString("avatar_image_base64"),
            avatarUpdatedAtMillis = json.optLong("avatarUpdatedAtMillis", 0L).takeIf { it > 0L }
                ?: json.optLong("avatar_updated_at_millis", 0L).takeIf { it > 0L },
            avatarEventId = json.cleanString("avatarEventId") ?: json.cleanString("avatar_event_id"),
            admissionRequestId = json.cleanString("admissionRequestId") ?: json.cleanString("admission_request_id"),
            autoJoin = json.optBooleanCompat("autoJoin", "auto_join"),
            epochId = json.cleanString("epochId") ?: json.cleanString("epoch_id"),
            membershipVersion = when {
                // The camelCase key wins whenever it is present. If it holds 0, `takeIf` turns the
                // result into null without consulting the snake_case key.
                json.has("membershipVersion") -> json.optInt("membershipVersion", 0)
                json.has("membership_version") -> json.optInt("membership_version", 0)
                else -> 0
            }.takeIf { it > 0 },
            epochKeyBase64Url = json.cleanString("epochKeyBase64Url") ?: json.cleanString("epoch_key_base64_url")
        )
    }

    /**
     * Hashes "groupId:type:raw" with SHA-256, hex-encodes it and keeps the first 24 hex characters
     * (12 bytes) after the "android_" prefix. Identical trimmed input always yields the same id,
     * while any change in spacing inside `raw` yields a different one.
     */
    private fun stableEventId(groupId: String, type: String, raw: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$groupId:$type:$raw".toByteArray(Charsets.UTF_8))
        return "android_" + digest.joinToString("") { "%02x".format(it) }.take(24)
    }
}

/**
 * Keeps the first occurrence in list order. Entries are already lowercased by the helper, so
 * `distinctBy` removes exact repeats.
 */
private fun List<String>.normalizedAddresses(): List<String> =
    mapNotNull { it.normalizedGroupAddressOrNull() }.distinctBy { it.lowercase() }

// Values up to 10_000_000_000 are taken as seconds and converted to milliseconds.
private fun JSONObject.optLongCompat(vararg keys: String): Long? {
    for (key in keys) {
        if (has(key)) {
            val value = optLong(key)
            // For example, 1_700_000_000 is treated as seconds and becomes 1_700_000_000_000,
            // while 1_700_000_000_000 is kept as it is. Non-positive or non-numeric values fall
            // through to the next key, and null is returned if no key yields a positive value.
            if (value > 0L) return if (value > 10_000_000_000L) value else value * 1000L
        }
    }
    return null
}

private fun JSONObject.optBooleanCompat(vararg keys: String): Boolean {
    for (key in keys) {
        if (has(key)) {
            val value = opt(key)
            // The first present key decides the result. Numbers count as true when non-zero, and
            // strings count as true only for "1", "yes" or "true", so any other string gives false
            // without trying later keys.
            val parsed = when (value) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                else -> value?.toString()?.trim()?.lowercase()?.let { it in setOf("1", "yes", "true") }
            }
            if (parsed != null) return parsed
        }
    }
    return false
}

private fun JSONArray?.toAddressList(): List<String> {
    if (this == null) return emptyList()
    val result = mutableListOf<String>()
    for (index in 0 until length()) {
        val value = opt(index)
        // Array elements may be plain strings or objects with an "address" field. An object
        // without that field gives an empty string, which is then dropped. Unlike `build`,
        // duplicates are not removed here.
        val address = if (value is JSONObject) value.optString("address") else value?.toString()
        address.normalizedGroupAddressOrNull()?.let(result::add)
    }
    return result
}

/**
 * Values starting with "{" or "[" are rejected, so stringified JSON objects or arrays never count
 * as addresses.
 */
private fun String?.normalizedGroupAddressOrNull(): String? = this
    ?.trim()
    ?.lowercase()
    ?.takeIf { it.isNotEmpty() && !it.startsWith("{") && !it.startsWith("[") }
