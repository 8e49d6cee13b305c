/*
 * Shared helpers that test hex length and read a required non-negative integer, boolean or
 * lowercase hex field from a JSONObject, raising IllegalArgumentException when a field is absent
 * or malformed.
 */
package com.alnemex.android.wallet

import org.json.JSONObject

/**
 * bytes counts decoded bytes, so 32 needs exactly 64 lowercase characters.
 */
internal fun String.isLowerHex(bytes: Int): Boolean =
    length == bytes * 2 && all { character ->
        character in '0'..'9' || character in 'a'..'f'
    }

internal fun JSONObject.requireInteger(field: String): Long {
    require(has(field))
    return when (val value = get(field)) {
        is Int -> value.toLong().also { require(it >= 0L) }
        is Long -> value.also { require(it >= 0L) }
        else -> throw IllegalArgumentException("$field must be an unsigned integer")
    }
}

internal fun JSONObject.requireBoolean(field: String): Boolean {
    require(has(field))
    val value = get(field)
    require(value is Boolean)
    return value
}

internal fun JSONObject.requireLowerHex(field: String, bytes: Int): String =
    requireString(field).also { require(it.isLowerHex(bytes)) }
