/*
 * Strict JSON accessors and value parsers for the import parsers. Each violation throws through
 * invalidImport, so callers catch a single exception type. Values must have the exact JSON type,
 * with no coercion, and numbers must be in canonical text form, so loosely formatted input never
 * parses.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rejects missing required keys and any key outside required plus optional. For example, {a, b}
 * with required {a} and no optional keys fails.
 */
internal fun JSONObject.requireKeys(required: Set<String>, optional: Set<String> = emptySet()) {
    val keys = keys().asSequence().toSet()
    if (!keys.containsAll(required) || keys.any { it !in required && it !in optional }) {
        invalidImport()
    }
}

/**
 * get plus a cast avoids org.json's string coercion. A JSON null is JSONObject.NULL and fails, and
 * a missing key makes get throw JSONException.
 */
internal fun JSONObject.strictString(name: String): String =
    (get(name) as? String) ?: invalidImport()

internal fun JSONObject.optionalString(name: String): String? =
    if (has(name)) strictString(name) else null

internal fun JSONObject.strictObject(name: String): JSONObject =
    (get(name) as? JSONObject) ?: invalidImport()

internal fun JSONObject.optionalObject(name: String): JSONObject? =
    if (has(name)) strictObject(name) else null

internal fun JSONObject.strictArray(name: String): JSONArray =
    (get(name) as? JSONArray) ?: invalidImport()

/**
 * The number is re-read from its text so the canonical rules still apply. A Double 1.0 prints as
 * "1.0" and fails the integer pattern.
 */
internal fun JSONObject.strictLong(name: String): Long {
    val value = get(name)
    if (value !is Number) invalidImport()
    return parseLong(value.toString())
}

internal fun JSONObject.strictInt(name: String): Int {
    val value = get(name)
    if (value !is Number) invalidImport()
    return parseInt(value.toString())
}

internal fun JSONObject.optionalInt(name: String): Int? =
    if (has(name)) strictInt(name) else null

internal fun JSONObject.strictLongString(name: String): Long =
    parseLong(strictString(name))

internal fun JSONObject.optionalLongString(name: String): Long? =
    optionalString(name)?.let { parseLong(it) }

internal fun JSONArray.strictObject(index: Int): JSONObject =
    (get(index) as? JSONObject) ?: invalidImport()

/**
 * The pattern rejects "007", "+5" and "-0". toLongOrNull then rejects overflow such as
 * "9223372036854775808".
 */
internal fun parseLong(value: String): Long {
    if (!value.matches(CanonicalInteger)) invalidImport()
    return value.toLongOrNull() ?: invalidImport()
}

internal fun parseInt(value: String): Int {
    if (!value.matches(CanonicalInteger)) invalidImport()
    return value.toIntOrNull() ?: invalidImport()
}

internal fun parseExactDecimal(
    value: String,
    requiredScale: Int? = null,
): PaymentExactDecimal {
    // Example: "0.050" has scale 3 and digits "0050", so the mantissa is "50". Then canonicalValue
    // must reproduce "0.050" exactly, or the value is rejected.
    if (!value.matches(CanonicalDecimal)) invalidImport()
    val scale = value.substringAfter('.', missingDelimiterValue = "").length
    // Scale must be 0 to 18 and, when requiredScale is given, equal it.
    if (scale !in 0..18 || requiredScale != null && requiredScale != scale) invalidImport()
    val digits = value.replace(".", "")
    val significantStart = digits.indexOfFirst { it != '0' }
    // All-zero digits, as in "0" or "0.00", become the mantissa "0".
    val mantissa = if (significantStart == -1) "0" else digits.substring(significantStart)
    if (mantissa.length > 38) invalidImport()
    val parsed = PaymentExactDecimal(mantissa, scale)
    if (parsed.canonicalValue != value) invalidImport()
    return parsed
}

internal fun parsePrivacyLevel(value: String): PaymentExportPrivacyLevel =
    parseEnum(value, PaymentExportPrivacyLevel.entries, PaymentExportPrivacyLevel::persistedValue)

internal fun parseNetwork(value: String): KaspaNetwork =
    when (value) {
        "mainnet" -> KaspaNetwork.Mainnet
        "testnet" -> KaspaNetwork.Testnet
        else -> invalidImport()
    }

internal fun <T> parseEnum(value: String, values: Iterable<T>, persistedValue: (T) -> String): T =
    values.singleOrNull { persistedValue(it) == value } ?: invalidImport()

internal fun invalidImport(): Nothing = throw PaymentExportImportParseException()

private val CanonicalInteger = Regex("0|-?[1-9][0-9]*")

/**
 * Allows no sign, no exponent and no leading zeros in the integer part. Trailing fractional zeros
 * are allowed, and they set the scale.
 */
private val CanonicalDecimal = Regex("0|[1-9][0-9]*|0\\.[0-9]+|[1-9][0-9]*\\.[0-9]+")
