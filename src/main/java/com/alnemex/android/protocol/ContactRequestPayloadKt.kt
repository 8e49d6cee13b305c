@file:JvmName("ContactRequestPayloadKt")

package com.alnemex.android.protocol

import org.json.JSONObject

internal fun firstNonBlank(json: JSONObject, vararg keys: String): String? {
    for (key in keys) {
        // Missing, blank and whitespace-only values all fall through to the next key; a match is
        // returned trimmed.
        val value = json.optString(key).trim()
        if (value.isNotEmpty()) return value
    }
    return null
}

// Returns the first positive value; keys holding zero or negative values are skipped.
internal fun firstLong(json: JSONObject, vararg keys: String): Long? {
    for (key in keys) {
        if (json.has(key)) json.optLong(key).takeIf { it > 0 }?.let { return it }
    }
    return null
}

internal fun firstBoolean(json: JSONObject, vararg keys: String): Boolean? {
    for (key in keys) {
        // The first key present wins even when false; later keys are never consulted.
        if (json.has(key)) return json.optBoolean(key)
    }
    return null
}

// Missing key yields an empty list; any malformed entry (non-string, blank, untrimmed,
// over 128 UTF-8 bytes, control characters, duplicate) or more than 64 entries yields null.
internal fun JSONObject.strictOptionalStringList(name: String): List<String>? {
    if (!has(name)) return emptyList()
    // A key that is present but not an array, including JSON null, yields null.
    val array = optJSONArray(name) ?: return null
    if (array.length() !in 0..64) return null
    val result = ArrayList<String>()
    for (index in 0 until array.length()) {
        val value = array.opt(index) as? String ?: return null
        if (
            value.isEmpty() ||
                value != value.trim() ||
                value.toByteArray(Charsets.UTF_8).size > 128 ||
                value.any(Char::isISOControl)
        ) {
            return null
        }
        if (result.contains(value)) return null
        result += value
    }
    return result
}

internal fun JSONObject.putOptionalString(key: String, value: String?): JSONObject {
    // Null or blank values leave the key out entirely.
    if (!value.isNullOrBlank()) {
        put(key, value)
    }
    return this
}
