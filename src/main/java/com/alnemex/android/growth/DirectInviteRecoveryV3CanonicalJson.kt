/*
 * Parses and writes a strict JSON subset in which every number is a signed 64-bit integer, and
 * adds typed accessors for reading the decoded trees. parse checks the byte limit and strict
 * UTF-8, then hands the decoded text to a new Parser, whose single cursor walks the text by
 * recursive descent. encode writes a value back with object keys sorted by code point and no
 * whitespace, and decodeCanonical accepts only bytes equal to that re-encoding of what parse
 * returned. Every error goes through fail, which throws a codec exception tagged with a failure
 * kind, and the require* helpers raise the same exception for type, missing-field and
 * unknown-field errors.
 */
package com.alnemex.android.growth

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

object DirectInviteRecoveryV3CanonicalJson {
    /**
     * Used as the default limit in parse. Depth counts open objects and arrays, and a top-level
     * scalar sits at depth 0.
     */
    const val defaultMaximumDepth = 256
    private val utf8Bom = byteArrayOf()
    /**
     * Shared by key sorting in appendCanonical and by compareKeys, so both order keys the same
     * way.
     */
    private val scalarComparator = Comparator<String>(::compareByUnicodeScalar)

    /**
     * Checks run in a fixed order: empty input, byte limit, leading bytes, strict decoding, a
     * decoded leading U+FEFF, then parsing. A maximumBytes below 1 rejects every input.
     */
    fun parse(
        bytes: ByteArray,
        maximumBytes: Int,
        maximumDepth: Int = defaultMaximumDepth,
    ): DirectInviteRecoveryV3JsonValue {
        if (bytes.isEmpty()) fail(DirectInviteRecoveryV3CodecFailure.EmptyInput, "JSON input is empty")
        if (maximumBytes < 1 || bytes.size > maximumBytes) {
            fail(DirectInviteRecoveryV3CodecFailure.InputTooLarge, "JSON input exceeds the byte limit")
        }
        if (bytes.size >= utf8Bom.size && bytes.copyOfRange(0, utf8Bom.size).contentEquals(utf8Bom)) {
            fail(DirectInviteRecoveryV3CodecFailure.Utf8Bom, "UTF-8 BOM is forbidden")
        }
        // With REPORT on both actions, malformed or unmappable bytes make the decoder throw
        // instead of inserting U+FFFD, and the catch turns that into InvalidUtf8.
        val text = try {
            StandardCharsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (e: Exception) {
            fail(DirectInviteRecoveryV3CodecFailure.InvalidUtf8, "Input is not strict UTF-8")
        }
        // Checks the byte-order mark again after decoding, where it shows up as the character
        // U+FEFF.
        if (text.startsWith('\uFEFF')) {
            fail(DirectInviteRecoveryV3CodecFailure.Utf8Bom, "UTF-8 BOM is forbidden")
        }
        // A new Parser is built for each call because it keeps a mutable cursor.
        return Parser(text, maximumDepth).parseDocument()
    }

    // Accepts only input whose bytes are exactly the canonical re-encoding of the parsed value.
    fun decodeCanonical(
        bytes: ByteArray,
        maximumBytes: Int,
        maximumDepth: Int = defaultMaximumDepth,
    ): DirectInviteRecoveryV3JsonValue {
        val value = parse(bytes, maximumBytes, maximumDepth)
        if (!encode(value).contentEquals(bytes)) {
            fail(DirectInviteRecoveryV3CodecFailure.NonCanonicalJson, "JSON bytes are not the canonical encoding")
        }
        return value
    }

    /**
     * Can throw InvalidString when a caller-built string holds an unpaired surrogate.
     */
    fun encode(value: DirectInviteRecoveryV3JsonValue): ByteArray =
        buildString { appendCanonical(this, value) }.toByteArray(Charsets.UTF_8)

    /**
     * linkedMapOf keeps the argument order, and a repeated key keeps its last value. encode sorts
     * keys anyway, so that order does not reach the output.
     */
    fun objectValue(vararg entries: Pair<String, DirectInviteRecoveryV3JsonValue>): DirectInviteRecoveryV3JsonObject =
        DirectInviteRecoveryV3JsonObject(linkedMapOf(*entries))

    fun arrayValue(values: List<DirectInviteRecoveryV3JsonValue>): DirectInviteRecoveryV3JsonArray =
        DirectInviteRecoveryV3JsonArray(values)

    /**
     * Lets other code order keys exactly as encode does.
     */
    internal fun compareKeys(left: String, right: String): Int = scalarComparator.compare(left, right)

    private fun appendCanonical(builder: StringBuilder, value: DirectInviteRecoveryV3JsonValue) {
        when (value) {
            is DirectInviteRecoveryV3JsonObject -> {
                builder.append('{')
                // Keys are sorted by code point, so the output does not depend on insertion order.
                // Each value is then fetched again through the object's get.
                value.entries().keys.sortedWith(scalarComparator).forEachIndexed { index, key ->
                    if (index > 0) builder.append(',')
                    appendQuoted(builder, key)
                    builder.append(':')
                    appendCanonical(builder, requireNotNull(value[key]))
                }
                builder.append('}')
            }
            is DirectInviteRecoveryV3JsonArray -> {
                builder.append('[')
                value.values().forEachIndexed { index, element ->
                    if (index > 0) builder.append(',')
                    appendCanonical(builder, element)
                }
                builder.append(']')
            }
            is DirectInviteRecoveryV3JsonString -> appendQuoted(builder, value.value)
            is DirectInviteRecoveryV3JsonLong -> builder.append(value.value)
            is DirectInviteRecoveryV3JsonBoolean -> builder.append(if (value.value) "true" else "false")
            DirectInviteRecoveryV3JsonNull -> builder.append("null")
        }
    }

    /**
     * Walks UTF-16 units. Quote and backslash are escaped, other control characters go through the
     * escape cases or appendLowerHexEscape, and every other character, including non-ASCII, is
     * copied as is.
     */
    private fun appendQuoted(builder: StringBuilder, value: String) {
        builder.append('"')
        var index = 0
        while (index < value.length) {
            when (val character = value[index]) {
                '"' -> builder.append("\\\"")
                '\\' -> builder.append("\\\\")
                '\b' -> builder.append("")
                '\u000C' -> builder.append("")
                '\n' -> builder.append("")
                '\r' -> builder.append("")
                '\t' -> builder.append("")
                else -> when {
                    // Writes the code as four lowercase hex digits. For 0x1F that is 0, 0, 1 and
                    // f, giving "001f".
                    character.code < 0x20 -> appendLowerHexEscape(builder, character.code)
                    character.isHighSurrogate() -> {
                        // Steps onto the low half here, so the shared increment at the end of the
                        // loop moves past both halves of the pair.
                        index += 1
                        if (index >= value.length || !value[index].isLowSurrogate()) {
                            fail(DirectInviteRecoveryV3CodecFailure.InvalidString, "Unpaired high surrogate")
                        }
                        builder.append(character).append(value[index])
                    }
                    // A low surrogate reached here has no high half before it, so it cannot form a
                    // valid code point.
                    character.isLowSurrogate() ->
                        fail(DirectInviteRecoveryV3CodecFailure.InvalidString, "Unpaired low surrogate")
                    else -> builder.append(character)
                }
            }
            index += 1
        }
        builder.append('"')
    }

    /**
     * Takes the digits from the top four bits down to the lowest four, so values up to 0xFFFF fit.
     */
    private fun appendLowerHexEscape(builder: StringBuilder, value: Int) {
        builder.append("")
        "0123456789abcdef".let { digits ->
            builder.append(digits[(value ushr 12) and 0x0F])
            builder.append(digits[(value ushr 8) and 0x0F])
            builder.append(digits[(value ushr 4) and 0x0F])
            builder.append(digits[value and 0x0F])
        }
    }

    // Orders strings by Unicode code point rather than by UTF-16 code unit.
    private fun compareByUnicodeScalar(left: String, right: String): Int {
        var leftIndex = 0
        var rightIndex = 0
        while (leftIndex < left.length && rightIndex < right.length) {
            val leftCodePoint = Character.codePointAt(left, leftIndex)
            val rightCodePoint = Character.codePointAt(right, rightIndex)
            if (leftCodePoint != rightCodePoint) return leftCodePoint.compareTo(rightCodePoint)
            leftIndex += Character.charCount(leftCodePoint)
            rightIndex += Character.charCount(rightCodePoint)
        }
        // When one string is a prefix of the other, the remaining length decides and the shorter
        // sorts first. Equal strings give 0.
        return (left.length - leftIndex).compareTo(right.length - rightIndex)
    }

    /**
     * Meant for one use. Each parse method starts with index on its first character and leaves
     * index just past what it consumed.
     */
    private class Parser(
        private val text: String,
        private val maximumDepth: Int,
    ) {
        private var index = 0

        fun parseDocument(): DirectInviteRecoveryV3JsonValue {
            skipWhitespace()
            val value = parseValue(0)
            skipWhitespace()
            // Rejects anything left after the top-level value. For "{}x", index is 2 after the
            // closing brace and 'x' remains, so the call fails with InvalidJson.
            if (index != text.length) {
                fail(DirectInviteRecoveryV3CodecFailure.InvalidJson, "Trailing JSON data")
            }
            return value
        }

        /**
         * The check runs only when a value is parsed, so an empty container never trips it. With
         * maximumDepth 1, "[1]" passes and "[[]]" passes, but "[[1]]" fails, because its 1 is
         * parsed at depth 2.
         */
        private fun parseValue(depth: Int): DirectInviteRecoveryV3JsonValue {
            if (depth > maximumDepth) {
                fail(DirectInviteRecoveryV3CodecFailure.NestingTooDeep, "JSON nesting is too deep")
            }
            if (index >= text.length) fail(DirectInviteRecoveryV3CodecFailure.InvalidJson, "Unexpected end of JSON")
            // The first character picks the branch. '+' goes to parseLong so that it gets the
            // specific InvalidInteger failure rather than the generic token error.
            return when (text[index]) {
                '{' -> parseObject(depth + 1)
                '[' -> parseArray(depth + 1)
                '"' -> DirectInviteRecoveryV3JsonString(parseString())
                't' -> parseLiteral("true", DirectInviteRecoveryV3JsonBoolean(true))
                'f' -> parseLiteral("false", DirectInviteRecoveryV3JsonBoolean(false))
                'n' -> parseLiteral("null", DirectInviteRecoveryV3JsonNull)
                '+', '-', in '0'..'9' -> DirectInviteRecoveryV3JsonLong(parseLong())
                else -> fail(DirectInviteRecoveryV3CodecFailure.InvalidJson, "Unexpected JSON token")
            }
        }

        private fun parseObject(depth: Int): DirectInviteRecoveryV3JsonObject {
            // Called only when text[index] is '{', so this steps past the brace.
            index += 1
            skipWhitespace()
            val entries = linkedMapOf<String, DirectInviteRecoveryV3JsonValue>()
            if (consumeIf('}')) return DirectInviteRecoveryV3JsonObject(entries)
            while (true) {
                if (index >= text.length || text[index] != '"') {
                    fail(DirectInviteRecoveryV3CodecFailure.InvalidJson, "Object key must be a string")
                }
                val key = parseString()
                if (entries.containsKey(key)) {
                    fail(DirectInviteRecoveryV3CodecFailure.DuplicateKey, "Duplicate object key: $key")
                }
                skipWhitespace()
                expect(':')
                skipWhitespace()
                // The value gets the container's depth, because depth rises when a container
                // opens, not when a value is read.
                entries[key] = parseValue(depth)
                skipWhitespace()
                if (consumeIf('}')) return DirectInviteRecoveryV3JsonObject(entries)
                // After a comma the loop expects another key, so {"a":1,} fails with "Object key
                // must be a string".
                expect(',')
                skipWhitespace()
            }
        }

        private fun parseArray(depth: Int): DirectInviteRecoveryV3JsonArray {
            index += 1
            skipWhitespace()
            val values = mutableListOf<DirectInviteRecoveryV3JsonValue>()
            if (consumeIf(']')) return DirectInviteRecoveryV3JsonArray(values)
            while (true) {
                // A trailing comma, as in [1,], reaches parseValue with ']' and fails as an
                // unexpected token.
                values += parseValue(depth)
                skipWhitespace()
                if (consumeIf(']')) return DirectInviteRecoveryV3JsonArray(values)
                expect(',')
                skipWhitespace()
            }
        }

        private fun parseString(): String {
            expect('"')
            val result = StringBuilder()
            while (index < text.length) {
                // Reads and advances in one step, so index is already past the character when an
                // escape or surrogate is handled.
                when (val character = text[index++]) {
                    '"' -> return result.toString()
                    '\\' -> appendEscape(result)
                    else -> {
                        // Raw characters below 0x20 must be escaped, while 0x7F and above may
                        // appear raw.
                        if (character.code < 0x20) {
                            fail(DirectInviteRecoveryV3CodecFailure.InvalidString, "Unescaped control character")
                        }
                        when {
                            character.isHighSurrogate() -> {
                                if (index >= text.length || !text[index].isLowSurrogate()) {
                                    fail(DirectInviteRecoveryV3CodecFailure.InvalidString, "Unpaired high surrogate")
                                }
                                result.append(character).append(text[index++])
                            }
                            character.isLowSurrogate() ->
                                fail(DirectInviteRecoveryV3CodecFailure.InvalidString, "Unpaired low surrogate")
                            else -> result.append(character)
                        }
                    }
                }
            }
            // Reached only when the text ends before a closing quote.
            fail(DirectInviteRecoveryV3CodecFailure.InvalidString, "Unterminated string")
        }

        /**
         * Called with index just past the backslash.
         */
        private fun appendEscape(result: StringBuilder) {
            if (index >= text.length) fail(DirectInviteRecoveryV3CodecFailure.InvalidString, "Incomplete escape")
            when (val escaped = text[index++]) {
                '"', '/', '\\' -> result.append(escaped)
                'b' -> result.append('\b')
                'f' -> result.append('\u000C')
                'n' -> result.append('\n')
                'r' -> result.append('\r')
                't' -> result.append('\t')
                'u' -> {
                    val unit = parseHexQuad()
                    when {
                        unit in 0xD800..0xDBFF -> {
                            if (index + 1 >= text.length || text[index] != '\\' || text[index + 1] != 'u') {
                                fail(DirectInviteRecoveryV3CodecFailure.InvalidString, "Missing low surrogate")
                            }
                            // Steps past the backslash and 'u' of the second escape before reading
                            // its digits.
                            index += 2
                            val low = parseHexQuad()
                            if (low !in 0xDC00..0xDFFF) {
                                fail(DirectInviteRecoveryV3CodecFailure.InvalidString, "Invalid low surrogate")
                            }
                            result.append(unit.toChar()).append(low.toChar())
                        }
                        unit in 0xDC00..0xDFFF ->
                            fail(DirectInviteRecoveryV3CodecFailure.InvalidString, "Unpaired low surrogate")
                        else -> result.append(unit.toChar())
                    }
                }
                else -> fail(DirectInviteRecoveryV3CodecFailure.InvalidString, "Invalid string escape")
            }
        }

        private fun parseHexQuad(): Int {
            // Bounds are checked first so the four reads cannot run past the end.
            // digitToIntOrNull(16) accepts both cases, so "00E9" and "00e9" both give 0xE9.
            if (index + 4 > text.length) fail(DirectInviteRecoveryV3CodecFailure.InvalidString, "Incomplete unicode escape")
            var value = 0
            repeat(4) {
                val digit = text[index++].digitToIntOrNull(16)
                    ?: fail(DirectInviteRecoveryV3CodecFailure.InvalidString, "Invalid unicode escape")
                value = (value shl 4) or digit
            }
            return value
        }

        /**
         * Accepts an optional '-', then either a single 0 or a digit run starting 1 to 9. For
         * example, "-0" and "007" both fail.
         */
        private fun parseLong(): Long {
            val start = index
            if (text[index] == '+') fail(DirectInviteRecoveryV3CodecFailure.InvalidInteger, "Leading plus is forbidden")
            val negative = text[index] == '-'
            if (negative) {
                index += 1
                if (index >= text.length) fail(DirectInviteRecoveryV3CodecFailure.InvalidInteger, "Incomplete integer")
            }
            when (text[index]) {
                '0' -> {
                    index += 1
                    if (negative) fail(DirectInviteRecoveryV3CodecFailure.InvalidInteger, "Negative zero is forbidden")
                    if (index < text.length && text[index] in '0'..'9') {
                        fail(DirectInviteRecoveryV3CodecFailure.InvalidInteger, "Leading zero is forbidden")
                    }
                }
                in '1'..'9' -> while (index < text.length && text[index] in '0'..'9') index += 1
                else -> fail(DirectInviteRecoveryV3CodecFailure.InvalidInteger, "Invalid integer")
            }
            if (index < text.length && text[index] in charArrayOf()) {
                fail(DirectInviteRecoveryV3CodecFailure.InvalidInteger, "Fractions and exponents are forbidden")
            }
            // start still points at the sign, so the substring keeps the '-' for toLong.
            val digits = text.substring(start, index)
            return try {
                // The digits are already checked, so NumberFormatException here means out of
                // range. 9223372036854775808 fails with IntegerOverflow, while
                // -9223372036854775808 fits.
                digits.toLong()
            } catch (e: NumberFormatException) {
                fail(DirectInviteRecoveryV3CodecFailure.IntegerOverflow, "Integer is outside signed Int64")
            }
        }

        private fun <T : DirectInviteRecoveryV3JsonValue> parseLiteral(
            literal: String,
            value: T,
        ): T {
            // regionMatches returns false when the text is too short, so a cut-off "tru" fails
            // here instead of throwing. Any extra letters, as in "truex", are caught later as
            // trailing data or a missing separator.
            if (!text.regionMatches(index, literal, 0, literal.length)) {
                fail(DirectInviteRecoveryV3CodecFailure.InvalidJson, "Invalid JSON literal")
            }
            index += literal.length
            return value
        }

        private fun skipWhitespace() {
            while (index < text.length && text[index] in charArrayOf()) index += 1
        }

        private fun expect(expected: Char) {
            // Also fails at the end of the text, so callers need no separate bounds check.
            if (index >= text.length || text[index] != expected) {
                fail(DirectInviteRecoveryV3CodecFailure.InvalidJson, "Expected $expected")
            }
            index += 1
        }

        /**
         * Advances only on a match, which lets loops test for a closing bracket without consuming
         * anything else.
         */
        private fun consumeIf(expected: Char): Boolean {
            if (index < text.length && text[index] == expected) {
                index += 1
                return true
            }
            return false
        }
    }

    /**
     * Returning Nothing lets callers use fail as an expression, as in the elvis branch in
     * parseHexQuad and the catch branches in parse and parseLong.
     */
    private fun fail(
        failure: DirectInviteRecoveryV3CodecFailure,
        message: String,
    ): Nothing = throw DirectInviteRecoveryV3CodecException(failure, message)
}

/**
 * Casts or throws TypeMismatch, and context names the offending value in the message.
 */
internal fun DirectInviteRecoveryV3JsonValue.requireObject(context: String): DirectInviteRecoveryV3JsonObject =
    this as? DirectInviteRecoveryV3JsonObject ?: throw DirectInviteRecoveryV3CodecException(
        DirectInviteRecoveryV3CodecFailure.TypeMismatch,
        "$context must be an object",
    )

internal fun DirectInviteRecoveryV3JsonValue.requireArray(context: String): DirectInviteRecoveryV3JsonArray =
    this as? DirectInviteRecoveryV3JsonArray ?: throw DirectInviteRecoveryV3CodecException(
        DirectInviteRecoveryV3CodecFailure.TypeMismatch,
        "$context must be an array",
    )

internal fun DirectInviteRecoveryV3JsonValue.requireString(context: String): String {
    return (this as? DirectInviteRecoveryV3JsonString)?.value
        ?: throw DirectInviteRecoveryV3CodecException(
            DirectInviteRecoveryV3CodecFailure.TypeMismatch,
            "$context must be a string",
        )
}

internal fun DirectInviteRecoveryV3JsonValue.requireLong(context: String): Long =
    (this as? DirectInviteRecoveryV3JsonLong)?.value ?: throw DirectInviteRecoveryV3CodecException(
        DirectInviteRecoveryV3CodecFailure.TypeMismatch,
        "$context must be an Int64",
    )

internal fun DirectInviteRecoveryV3JsonValue.requireBoolean(context: String): Boolean =
    (this as? DirectInviteRecoveryV3JsonBoolean)?.value ?: throw DirectInviteRecoveryV3CodecException(
        DirectInviteRecoveryV3CodecFailure.TypeMismatch,
        "$context must be a boolean",
    )

/**
 * A key that get reports as absent becomes MissingField, named in the message.
 */
internal fun DirectInviteRecoveryV3JsonObject.required(name: String): DirectInviteRecoveryV3JsonValue =
    get(name) ?: throw DirectInviteRecoveryV3CodecException(
        DirectInviteRecoveryV3CodecFailure.MissingField,
        "Missing field: $name",
    )

internal fun DirectInviteRecoveryV3JsonObject.requireExactFields(
    expected: Set<String>,
    context: String,
) {
    // Unknown fields are checked before missing ones, so an object with both reports UnknownField.
    // For keys {a, c} against expected {a, b}, only "c" is reported. Names are sorted so the
    // message is stable.
    val extra = keys - expected
    if (extra.isNotEmpty()) {
        throw DirectInviteRecoveryV3CodecException(
            DirectInviteRecoveryV3CodecFailure.UnknownField,
            "$context has unknown fields: ${extra.sorted().joinToString()}",
        )
    }
    val missing = expected - keys
    if (missing.isNotEmpty()) {
        throw DirectInviteRecoveryV3CodecException(
            DirectInviteRecoveryV3CodecFailure.MissingField,
            "$context is missing fields: ${missing.sorted().joinToString()}",
        )
    }
}

/**
 * Like requireExactFields, except keys in optional may be present or absent.
 */
internal fun DirectInviteRecoveryV3JsonObject.requireRequiredAndOptionalFields(
    required: Set<String>,
    optional: Set<String>,
    context: String,
) {
    // A key listed in either set is not counted as unknown.
    val extra = keys - required - optional
    if (extra.isNotEmpty()) {
        throw DirectInviteRecoveryV3CodecException(
            DirectInviteRecoveryV3CodecFailure.UnknownField,
            "$context has unknown fields: ${extra.sorted().joinToString()}",
        )
    }
    val missing = required - keys
    if (missing.isNotEmpty()) {
        throw DirectInviteRecoveryV3CodecException(
            DirectInviteRecoveryV3CodecFailure.MissingField,
            "$context is missing fields: ${missing.sorted().joinToString()}",
        )
    }
}

// The same checks in the argument-first form that the snapshot and wrapper codecs call.
@JvmName("requireObjectOf") internal fun requireObject(value: DirectInviteRecoveryV3JsonValue, context: String) = value.requireObject(context)
/**
 * Each wrapper needs its own JvmName, because an extension compiles to a static method that takes
 * the receiver first, which gives it the same JVM signature as its argument-first twin.
 */
@JvmName("requireStringOf") internal fun requireString(value: DirectInviteRecoveryV3JsonValue, context: String) = value.requireString(context)
@JvmName("requireLongOf") internal fun requireLong(value: DirectInviteRecoveryV3JsonValue, context: String) = value.requireLong(context)
@JvmName("requiredOf") internal fun required(value: DirectInviteRecoveryV3JsonObject, name: String) = value.required(name)
@JvmName("requireExactFieldsOf") internal fun requireExactFields(value: DirectInviteRecoveryV3JsonObject, expected: Set<String>, context: String) =
    value.requireExactFields(expected, context)
