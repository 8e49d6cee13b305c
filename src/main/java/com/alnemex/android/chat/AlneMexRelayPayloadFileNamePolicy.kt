/*
 * Turns a user-supplied file name into a display name of at most 120 UTF-8 bytes. Whitespace runs
 * are collapsed and a blank name becomes "attachment". An overlong name is cut at code-point
 * boundaries and given "..." before a short, sanitized extension.
 */
package com.alnemex.android.chat

import java.nio.charset.StandardCharsets

object AlneMexRelayPayloadFileNamePolicy {
    const val maxUtf8Bytes = 120

    fun normalizedDisplayName(fileName: String): String {
        val collapsed = fileName
            .trim()
            .replace(Regex("\\s+"), " ")
        val normalized = collapsed.ifEmpty { "attachment" }
        if (utf8ByteCount(normalized) <= maxUtf8Bytes) {
            return normalized
        }

        // The extension keeps up to 12 lowercase letters or digits from after the last dot and is
        // dropped when nothing remains.
        val extension = normalized
            .substringAfterLast('.', missingDelimiterValue = "")
            .lowercase()
            .filter { it.isLetterOrDigit() }
            .take(12)
            .takeIf { it.isNotEmpty() && it != normalized.lowercase() }
        val suffix = extension?.let { ".$it" }.orEmpty()
        val stem = if (suffix.isNotEmpty()) normalized.substringBeforeLast('.') else normalized
        val reserved = utf8ByteCount("...") + utf8ByteCount(suffix)
        // With suffix ".pdf", reserved is 3 + 4 = 7 bytes, which leaves 113 bytes for the stem.
        val stemLimit = (maxUtf8Bytes - reserved).coerceAtLeast(1)
        val truncatedStem = truncateUtf8(stem.trimEnd(), stemLimit)
            .trimEnd('.', ' ', '-', '_')
            .ifEmpty { "attachment" }
        val candidate = "$truncatedStem...$suffix"
        return if (utf8ByteCount(candidate) <= maxUtf8Bytes) {
            candidate
        } else {
            truncateUtf8(candidate, maxUtf8Bytes)
        }
    }

    private fun utf8ByteCount(text: String): Int = text.toByteArray(StandardCharsets.UTF_8).size

    /**
     * Appends whole code points while they fit, so surrogate pairs and multibyte characters are
     * never split; with 2 bytes left, a 3-byte character stops the loop.
     */
    private fun truncateUtf8(text: String, maxBytes: Int): String {
        if (maxBytes <= 0) return ""
        val builder = StringBuilder()
        var usedBytes = 0
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            val character = String(Character.toChars(codePoint))
            val bytes = utf8ByteCount(character)
            if (usedBytes + bytes > maxBytes) break
            builder.append(character)
            usedBytes += bytes
            index += Character.charCount(codePoint)
        }
        return builder.toString()
    }
}
