/*
 * Shared helpers for media descriptors: a throw helper for failures, a canonical JSON object
 * builder that keeps field order, a JSON string escaper, and lowercase-hex and UUID format checks.
 */
package com.alnemex.android.wallet.kns

import java.util.Locale
import java.util.UUID

internal fun failMedia(failure: WalletKnsMediaFailure): Nothing =
    throw WalletKnsMediaException(failure)

/**
 * Emits the fields in the order given, with no sorting or deduplication. Keys are escaped, and
 * values come from their own encoded text.
 */
internal fun mediaCanonicalObject(fields: List<Pair<String, MediaCanonicalValue>>): String =
    fields.joinToString(prefix = "{", postfix = "}", separator = ",") { (name, value) ->
        "${mediaCanonicalString(name)}:${value.encoded}"
    }

internal fun mediaCanonicalString(value: String): String = buildString(value.length + 2) {
    append('"')
    var index = 0
    while (index < value.length) {
        val codePoint = Character.codePointAt(value, index)
        when (codePoint) {
            '\\'.code -> append("\\\\")
            '"'.code -> append("\\\"")
            '\b'.code -> append("\\b")
            '\u000C'.code -> append("\\f")
            '\n'.code -> append("\\n")
            '\r'.code -> append("\\r")
            '\t'.code -> append("\\t")
            else -> {
                if (codePoint in 0..0x1F) {
                    append("\\u")
                    append(codePoint.toString(16).padStart(4, '0'))
                } else {
                    appendCodePoint(codePoint)
                }
            }
        }
        index += Character.charCount(codePoint)
    }
    append('"')
}

/**
 * Uppercase hex digits are rejected, and the length must match exactly.
 */
internal fun isLowerMediaHex(value: String, length: Int): Boolean =
    value.length == length && value.all { it in '0'..'9' || it in 'a'..'f' }

@JvmName("isLowerMediaHexReceiver")
internal fun String.isLowerMediaHex(length: Int): Boolean = isLowerMediaHex(this, length)

/**
 * Round-tripping through UUID requires the exact lowercase 8-4-4-4-12 form. Uppercase or otherwise
 * non-canonical input fails the comparison, and unparseable input throws, which is turned into
 * false.
 */
internal fun isCanonicalMediaRequestId(value: String): Boolean = runCatching {
    UUID.fromString(value).toString().lowercase(Locale.US) == value
}.getOrDefault(false)
