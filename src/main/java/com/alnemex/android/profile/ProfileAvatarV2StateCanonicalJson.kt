package com.alnemex.android.profile

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Canonical JSON for avatar-state values.
 *
 * Object keys are emitted in sorted order. Strings are emitted as-is apart from backslash, quotation mark,
 * slash in the legacy mode, the five short control escapes, and lowercase hex escapes for the remaining
 * control characters below U+0020; DEL is emitted raw. Numbers and booleans use their `toString()` form.
 * Lone UTF-16 surrogates are rejected.
 */
object ProfileAvatarV2StateCanonicalJson {
    /** Encodes with the solidus left unescaped. */
    fun encode(value: Any?): String = encode(value, escapeSolidus = false)

    /** Encodes with the solidus escaped as `\/`, as `JSONObject.toString()` does. */
    fun encodeLegacyAndroidSolidus(value: Any?): String = encode(value, escapeSolidus = true)

    /**
     * Null and JSONObject.NULL both encode as null. Values of any unlisted type are re-parsed from
     * their toString() text and the parsed value is encoded.
     */
    private fun encode(value: Any?, escapeSolidus: Boolean): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> {
            // Keys are sorted by String.compareTo, which is UTF-16 code-unit order, so the output
            // does not depend on JSONObject iteration order. For example {"b":1,"a":2} becomes
            // {"a":2,"b":1}.
            value.keys().asSequence().toList().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
                "${jsonString(key, escapeSolidus)}:${encode(value.get(key), escapeSolidus)}"
            }
        }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") { index ->
            encode(value.get(index), escapeSolidus)
        }
        is String -> jsonString(value, escapeSolidus)
        is Number, is Boolean -> value.toString()
        else -> encode(JSONTokener(value.toString()).nextValue(), escapeSolidus)
    }

    private fun jsonString(value: String, escapeSolidus: Boolean): String {
        val builder = StringBuilder(value.length + 2)
        builder.append('"')
        var index = 0
        while (index < value.length) {
            val character = value[index]
            when (character) {
                '\u0008' -> builder.append("\\b")
                '\t' -> builder.append("\\t")
                '\n' -> builder.append("\\n")
                '\u000c' -> builder.append("\\f")
                '\r' -> builder.append("\\r")
                '"' -> builder.append("\\\"")
                '\\' -> builder.append("\\\\")
                '/' -> if (escapeSolidus) builder.append("\\/") else builder.append('/')
                else -> when {
                    character.code < 0x20 -> appendLowerHexEscape(builder, character.code)
                    // A high surrogate consumes the next char as well. It must be a low surrogate,
                    // otherwise IllegalArgumentException is thrown, including at the end of the
                    // string.
                    Character.isHighSurrogate(character) -> {
                        index += 1
                        require(index < value.length && Character.isLowSurrogate(value[index])) {
                            "Avatar canonical JSON contains an unpaired high surrogate."
                        }
                        builder.append(character).append(value[index])
                    }
                    // Valid pairs were consumed in the high-surrogate branch, so a low surrogate
                    // reaching here has no partner.
                    Character.isLowSurrogate(character) -> {
                        throw IllegalArgumentException("Avatar canonical JSON contains an unpaired low surrogate.")
                    }
                    else -> builder.append(character)
                }
            }
            // Steps past the current char, or past the low half of a pair already consumed above.
            index += 1
        }
        builder.append('"')
        return builder.toString()
    }

    /**
     * Writes four hex nibbles from high to low. Callers pass values below 0x20, so the first two
     * digits are always 0.
     */
    private fun appendLowerHexEscape(builder: StringBuilder, value: Int) {
        builder.append("\\u")
        builder.append("0123456789abcdef"[(value ushr 12) and 15])
        builder.append("0123456789abcdef"[(value ushr 8) and 15])
        builder.append("0123456789abcdef"[(value ushr 4) and 15])
        builder.append("0123456789abcdef"[value and 15])
    }
}
