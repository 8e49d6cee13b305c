/*
 * Checks that a text is exactly one JSON object with no repeated keys in any object, using a
 * recursive descent parser over a single cursor, position. Each parse step moves the cursor and
 * throws on anything outside the RFC 8259 grammar. isSingleObject turns any exception into false.
 * The cursor is never reset, so each instance checks its text once; a second call starts at the
 * end and returns false.
 */
package com.alnemex.android.wallet

/**
 * Strict RFC 8259 structure check run before org.json parses the text: the whole text must be one
 * object, and no object may repeat a key (org.json would silently keep the last one).
 */
internal class GuardedMainnetJsonStructureParser(private val text: String) {
    private var position = 0

    fun isSingleObject(): Boolean = runCatching {
        skipWhitespace()
        // A top-level array, string or number is rejected before parsing.
        if (peek() != '{') return false
        parseValue(depth = 0)
        skipWhitespace()
        // Trailing non-whitespace after the object, such as a second object, fails here.
        position == text.length
    }.getOrDefault(false)

    private fun parseValue(depth: Int) {
        // The root object is parsed at depth 0, and each nested value at one more, so a value more
        // than the maximum levels down fails.
        require(depth <= GuardedMainnetConfigVerifier.maximumJsonNestingDepth)
        skipWhitespace()
        // At the end of the text, peek gives NUL, which falls to parseNumber and fails.
        when (peek()) {
            '{' -> parseObject(depth)
            '[' -> parseArray(depth)
            '"' -> parseString()
            't' -> literal("true")
            'f' -> literal("false")
            'n' -> literal("null")
            else -> parseNumber()
        }
    }

    private fun parseObject(depth: Int) {
        // This skips the opening brace, which the caller has already seen.
        position++
        val keys = HashSet<String>()
        skipWhitespace()
        if (peek() == '}') {
            position++
            return
        }
        while (true) {
            skipWhitespace()
            require(peek() == '"')
            require(keys.add(parseString()))
            skipWhitespace()
            require(next() == ':')
            parseValue(depth + 1)
            skipWhitespace()
            // A trailing comma, as in {"a":1,}, loops back and fails the quote check; running out
            // of text throws from next().
            when (next()) {
                ',' -> continue
                '}' -> return
                else -> throw IllegalArgumentException()
            }
        }
    }

    private fun parseArray(depth: Int) {
        position++
        skipWhitespace()
        // An empty array is accepted; [1,] fails because ']' is not a valid value.
        if (peek() == ']') {
            position++
            return
        }
        while (true) {
            parseValue(depth + 1)
            skipWhitespace()
            when (next()) {
                ',' -> continue
                ']' -> return
                else -> throw IllegalArgumentException()
            }
        }
    }

    private fun parseString(): String {
        require(next() == '"')
        val out = StringBuilder()
        while (true) {
            val char = next()
            when {
                char == '"' -> return out.toString()
                // Raw control characters below space must be escaped inside a string.
                char < ' ' -> throw IllegalArgumentException()
                char == '\\' -> when (val escaped = next()) {
                    '"', '\\', '/' -> out.append(escaped)
                    'b' -> out.append('\b')
                    'f' -> out.append('\u000c')
                    'n' -> out.append('\n')
                    'r' -> out.append('\r')
                    't' -> out.append('\t')
                    'u' -> {
                        // Exactly four characters are read as one hex UTF-16 unit. Surrogate
                        // halves are appended one at a time, without pairing.
                        val hex = text.substring(position, position + 4)
                        position += 4
                        out.append(hex.toInt(16).toChar())
                    }
                    else -> throw IllegalArgumentException()
                }
                else -> out.append(char)
            }
        }
    }

    private fun parseNumber() {
        // matchAt anchors at the cursor. "01" matches only "0", and the leftover "1" then fails
        // the separator check in the caller, so leading zeros, "+1" and ".5" are all rejected.
        val match = numberPattern.matchAt(text, position) ?: throw IllegalArgumentException()
        position += match.value.length
    }

    private fun literal(word: String) {
        require(text.startsWith(word, position))
        position += word.length
    }

    private fun skipWhitespace() {
        // Only the four whitespace characters that RFC 8259 allows are skipped.
        while (position < text.length && text[position] in " \t\r\n") position++
    }

    /**
     * NUL marks the end of the text and matches no branch, so callers can peek without bounds
     * checks.
     */
    private fun peek(): Char = if (position < text.length) text[position] else '\u0000'

    /**
     * Reading past the end throws, which isSingleObject reports as false.
     */
    private fun next(): Char = text[position++]

    private companion object {
        /**
         * This is the RFC 8259 number grammar: an optional minus, no leading zeros, an optional
         * fraction and an optional exponent.
         */
        val numberPattern = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
    }
}
