package com.alnemex.android.protocol

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

internal fun List<String>.normalizedList(): List<String> =
    mapNotNull { it.cleanOrNull() }
        .distinct()

internal fun String.normalizedAddressForInvite(): String = trim().lowercase(Locale.US)

/**
 * The literal strings "null" and "undefined", in any case, count as absent, the same as blank.
 */
internal fun String?.cleanOrNull(): String? =
    this?.trim()
        ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) && !it.equals("undefined", ignoreCase = true) }

/**
 * A missing key gives null, not optString's empty default.
 */
internal fun JSONObject.optCleanString(name: String): String? =
    if (has(name)) optString(name).cleanOrNull() else null

/**
 * A present but non-numeric value gives 0, not null.
 */
internal fun JSONObject.optLongOrNull(name: String): Long? =
    if (has(name)) optLong(name) else null

internal fun JSONObject.optStringArray(vararg names: String): List<String> {
    // The first name holding an array wins, even an empty one.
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
 * Keys are sorted and no whitespace is added, so equal objects give the same string whatever their
 * insertion order.
 */
internal fun contactInviteCanonicalJson(json: JSONObject): String =
    json.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
        "${JSONObject.quote(key)}:${contactInviteCanonicalValue(json.get(key))}"
    }

private fun contactInviteCanonicalArray(array: JSONArray): String =
    (0 until array.length()).joinToString(",", "[", "]") { index ->
        contactInviteCanonicalValue(array.get(index))
    }

private fun contactInviteCanonicalValue(value: Any?): String =
    when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> contactInviteCanonicalJson(value)
        is JSONArray -> contactInviteCanonicalArray(value)
        is String -> JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }
