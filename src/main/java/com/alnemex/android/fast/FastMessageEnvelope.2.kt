package com.alnemex.android.fast

import org.json.JSONObject

const val fastTransportMode = "fast"
const val fastMessageEnvelopeType = "alnemex_fast_message_v1"

// Serializes with keys sorted so the output is deterministic.
fun canonicalFastJson(json: JSONObject): String {
    // Example: {"b":1,"a":"x"} becomes {"a":"x","b":1}, with nested objects sorted the same way.
    return json.keys().asSequence()
        .toList()
        .sorted()
        .joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
            "${JSONObject.quote(key)}:${canonicalValue(json.get(key))}"
        }
}

/**
 * Arrays and other types fall to the else branch and become quoted toString() text.
 */
private fun canonicalValue(value: Any?): String {
    return when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> canonicalFastJson(value)
        is String -> JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }
}

internal fun String?.cleanOrNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

internal fun JSONObject.optCleanString(name: String): String? = optString(name).cleanOrNull()

internal fun JSONObject.optLongOrNull(name: String): Long? {
    // A present but non-numeric value yields 0, not null.
    return if (has(name)) optLong(name) else null
}
