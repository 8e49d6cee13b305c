package com.alnemex.android.wallet.programmablebackup

import org.json.JSONArray
import org.json.JSONObject

/**
 * Object keys are sorted and no whitespace is emitted, so equal content gives equal text, e.g.
 * {"b":1,"a":true} becomes {"a":true,"b":1}. Floating-point values are rejected rather than
 * formatted.
 */
fun canonicalProgrammableBackupJson(value: Any?): String = when (value) {
    JSONObject.NULL -> "null"
    is JSONObject -> value.keysSet()
        .sorted()
        .joinToString(separator = ",", prefix = "{", postfix = "}") { key ->
            "${JSONObject.quote(key)}:${canonicalProgrammableBackupJson(value.get(key))}"
        }

    is JSONArray -> (0 until value.length())
        .joinToString(separator = ",", prefix = "[", postfix = "]") { index ->
            canonicalProgrammableBackupJson(value.get(index))
        }

    is String -> JSONObject.quote(value)
    is Boolean -> value.toString()
    is Int, is Long, is Short, is Byte -> value.toString()
    else -> invalidProgrammableBackupMaterial("Unsupported programmable backup JSON value")
}

internal fun JSONObject.keysSet(): Set<String> = buildSet {
    val iterator = keys()
    while (iterator.hasNext()) add(iterator.next())
}

/**
 * A missing key makes get throw JSONException, not the validation exception. An empty or
 * non-string value is rejected without coercion.
 */
internal fun JSONObject.requiredString(key: String): String =
    (get(key) as? String)?.takeIf { it.isNotEmpty() }
        ?: invalidProgrammableBackupMaterial("Invalid programmable backup string field")

/**
 * Only a stored Int passes; a Long or Double is rejected even when it would fit.
 */
internal fun JSONObject.requiredInt(key: String): Int =
    get(key) as? Int ?: invalidProgrammableBackupMaterial("Invalid programmable backup integer field")

internal fun JSONObject.requiredLong(key: String): Long =
    when (val value = get(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> invalidProgrammableBackupMaterial("Invalid programmable backup long field")
    }

/**
 * A value that is absent or JSON null gives null; a present value must still be a non-empty
 * string.
 */
internal fun JSONObject.optionalString(key: String): String? =
    if (isNull(key)) null else requiredString(key)

private fun JSONObject.requiredObject(key: String): JSONObject =
    get(key) as? JSONObject ?: invalidProgrammableBackupMaterial("Invalid programmable backup object field")

internal fun JSONObject.requiredArray(key: String): JSONArray =
    get(key) as? JSONArray ?: invalidProgrammableBackupMaterial("Invalid programmable backup array field")

private fun JSONArray.requiredObject(index: Int): JSONObject =
    get(index) as? JSONObject ?: invalidProgrammableBackupMaterial("Invalid programmable backup array entry")
