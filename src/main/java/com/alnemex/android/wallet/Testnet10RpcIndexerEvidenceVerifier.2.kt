package com.alnemex.android.wallet

import org.json.JSONObject

internal fun JSONObject.requireString(field: String): String {
    require(has(field)); val value = get(field); require(value is String); return value
}

internal fun JSONObject.requireVersion(field: String): String {
    val value = requireString(field)
    require(value.length in 1..64 && value.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in ".-_+:" })
    return value
}

internal fun JSONObject.requireInteger(field: String): Long {
    // Only Int or Long pass, so 5.0 or "5" throws.
    require(has(field)); return when (val value = get(field)) {
        is Long -> value
        is Int -> value.toLong()
        else -> throw IllegalArgumentException("$field must be an integer")
    }
}

internal fun JSONObject.requireBoolean(field: String): Boolean {
    require(has(field)); val value = get(field); require(value is Boolean); return value
}

internal fun JSONObject.requireLowerHex64(field: String): String {
    val value = requireString(field)
    // Uppercase hex is rejected, so each value has one spelling: 64 characters, 32 bytes.
    require(value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' })
    return value
}

/**
 * Keys are sorted and joined without whitespace, so {"b":1,"a":"x"} gives {"a":"x","b":1}. Nested
 * objects, arrays, doubles and JSON null throw.
 */
internal fun JSONObject.canonicalResult(): String = keys().asSequence().toList().sorted()
    .joinToString(",", "{", "}") { key ->
        val value = get(key)
        val encoded = when (value) { is String -> JSONObject.quote(value); is Boolean, is Long, is Int -> value.toString(); else -> throw IllegalArgumentException("$key has a non-canonical value") }
        "${JSONObject.quote(key)}:$encoded"
    }
