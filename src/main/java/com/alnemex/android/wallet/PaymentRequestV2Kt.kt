/*
 * Helpers shared by the payment request and receipt code: canonicalObject writes deterministic
 * JSON text, and the JSONObject extensions read fields back with strict types. Every read failure
 * is thrown as PaymentCanonicalJsonException, with InvalidJson for text that does not parse and
 * MissingOrInvalidField for absent or wrongly typed values. The other helpers look up a
 * CoreNetwork by wire name, give each network its paymentHrp string, check lowercase hex and
 * printable ASCII identifiers, and produce lowercase hex.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import org.json.JSONObject

// Serializes fields as a compact JSON object with keys in sorted order.
internal fun canonicalObject(fields: List<Pair<String, CanonicalValue>>): String {
    // sortedBy is stable and nothing removes duplicates, so repeated keys are all written, in
    // their input order; keys are ordered by String comparison, which compares UTF-16 code units.
    return fields.sortedBy { it.first }.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
        jsonString(key) + ":" + when (value) {
            is CanonicalValue.Text -> jsonString(value.value)
            is CanonicalValue.Integer -> value.value.toString()
        }
    }
}
private fun jsonString(value: String): String {
    val b = StringBuilder("\"")
    for (c in value) when (c) {
        '\\' -> b.append("\\\\")
        '"' -> b.append("\\\"")
        '\b' -> b.append("\\b")
        '\u000C' -> b.append("\\f")
        '\n' -> b.append("\\n")
        '\r' -> b.append("\\r")
        '\t' -> b.append("\\t")
        else -> if (c.code in 0..0x1F) b.append("\\u%04x".format(c.code)) else b.append(c)
    }
    return b.append('"').toString()
}
internal fun parseObject(raw: String): JSONObject = try { JSONObject(raw) } catch (_: Exception) { throw PaymentCanonicalJsonException(PaymentCanonicalJsonError.InvalidJson) }
/**
 * Only a real String value is accepted; a number stored under the key is not turned into text.
 */
internal fun JSONObject.requireString(key: String): String = (opt(key) as? String) ?: throw PaymentCanonicalJsonException(PaymentCanonicalJsonError.MissingOrInvalidField)
/**
 * A key that is present but does not hold a string throws instead of returning null.
 */
internal fun JSONObject.optionalString(key: String): String? = if (has(key)) requireString(key) else null
/**
 * Doubles and Floats are rejected outright, and any other Number must print as a whole value
 * inside the Long range, so 1.5 or a value above Long.MAX_VALUE fails.
 */
internal fun JSONObject.requireLong(key: String): Long { val v = opt(key); if (v !is Number || v is Double || v is Float) throw PaymentCanonicalJsonException(PaymentCanonicalJsonError.MissingOrInvalidField); return v.toString().toLongOrNull() ?: throw PaymentCanonicalJsonException(PaymentCanonicalJsonError.MissingOrInvalidField) }
internal fun JSONObject.optionalLong(key: String): Long? = if (has(key)) requireLong(key) else null
internal fun coreNetwork(value: String): CoreNetwork? = CoreNetwork.entries.find { it.wireName == value }
internal val CoreNetwork.paymentHrp: String get() = when (this) { CoreNetwork.Mainnet -> "kaspa"; CoreNetwork.Testnet -> "kaspatest" }
/**
 * The length must be exactly twice the byte count, for example 64 characters for 32 bytes, and
 * uppercase letters are rejected.
 */
internal fun isLowerHex(value: String, bytes: Int): Boolean = value.length == bytes * 2 && value.all { it in '0'..'9' || it in 'a'..'f' }
/**
 * The length is measured in UTF-8 bytes, and every byte must lie in 0x21..0x7E, which rules out
 * spaces, control characters and any non-ASCII character.
 */
internal fun String.isAsciiIdentifier(minimum: Int, maximum: Int): Boolean { val bytes = toByteArray(Charsets.UTF_8); return bytes.size in minimum..maximum && bytes.all { it.toInt() and 0xFF in 0x21..0x7E } }
internal fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
