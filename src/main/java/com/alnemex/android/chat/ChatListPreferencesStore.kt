package com.alnemex.android.chat

import java.util.Locale
import org.json.JSONObject

/**
 * Null, blank or malformed JSON gives an empty map; non-positive or non-numeric values are
 * dropped.
 */
internal fun decodeChatPreferenceLongMap(raw: String?): Map<String, Long> {
    if (raw.isNullOrBlank()) return emptyMap()
    val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
    return buildMap {
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val normalizedKey = normalizedChatPreferenceKey(key)
            val value = json.optLong(key, 0L)
            if (normalizedKey.isNotEmpty() && value > 0L) {
                put(normalizedKey, value)
            }
        }
    }
}

/**
 * Same filter as decoding, so decoding the result drops nothing.
 */
internal fun encodeChatPreferenceLongMap(values: Map<String, Long>): String {
    return JSONObject().apply {
        values.forEach { (key, value) ->
            val normalizedKey = normalizedChatPreferenceKey(key)
            if (normalizedKey.isNotEmpty() && value > 0L) {
                put(normalizedKey, value)
            }
        }
    }.toString()
}

/**
 * Locale.US keeps lowercasing independent of the device locale.
 */
internal fun normalizedChatPreferenceKey(value: String): String {
    return value.trim().lowercase(Locale.US)
}
