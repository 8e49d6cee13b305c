/*
 * Cleans a recipient label by trimming ASCII whitespace at both ends, then rejects it (returns
 * null) if it is empty, holds control characters or broken surrogate pairs, or is over the UTF-8
 * byte cap.
 */
package com.alnemex.android.growth

internal object DirectInviteSenderRecipientLabel {
    const val maximumUtf8Bytes: Int = 96

    fun normalize(rawValue: String): String? {
        // Only space and codes 9 through 13 are trimmed, so other Unicode spaces at the edges are
        // kept.
        val value = rawValue.trim(DirectInviteSenderRecipientLabel::isBoundaryAsciiWhitespace)
        if (value.isEmpty()) return null
        var index = 0
        // Reject C0/C1 control characters and unpaired surrogates.
        while (index < value.length) {
            val character = value[index]
            if (character.code < 0x20 || character.code in 0x7F until 0xA0) return null
            if (character.isHighSurrogate()) {
                if (index + 1 < value.length && value[index + 1].isLowSurrogate()) {
                    index += 2
                    continue
                }
                return null
            }
            if (character.isLowSurrogate()) return null
            index++
        }
        val byteCount = value.toByteArray(Charsets.UTF_8).size
        // The limit counts bytes, not chars: 40 emoji take 80 chars but 160 bytes, so they are
        // rejected.
        return value.takeIf { byteCount in 1..maximumUtf8Bytes }
    }

    /**
     * A label with whitespace at its edges is never canonical, because normalizing changes it.
     */
    fun isCanonical(value: String): Boolean = normalize(value) == value

    private fun isBoundaryAsciiWhitespace(character: Char): Boolean =
        character == ' ' || character.code in 9..13
}
