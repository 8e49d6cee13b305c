/*
 * Decides whether chat text is shown as large emoji by counting the emoji graphemes in the trimmed
 * text. Both public checks run emojiGraphemeCountOrNull, a single pass over code points. It tracks
 * whether an emoji was seen, whether a zero-width joiner is pending, and the length of the current
 * regional-indicator run. keycapSequenceEnd and the Int predicates classify each code point.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ChatEmojiPresentationPolicy {
    private const val maxLargeEmojiGraphemeCount: Int = 6
    const val maxStandaloneEmojiLines: Int = 3
    val largeEmojiFontSize: TextUnit = 64.sp
    val largeEmojiLineHeight: TextUnit = 68.sp
    val maxStandaloneEmojiWidth: Dp = 336.dp

    fun isLargeEmojiMessage(rawText: String): Boolean {
        val graphemeCount = rawText.trim().emojiGraphemeCountOrNull(maxLargeEmojiGraphemeCount)
        // The range check also rejects a count of zero; counts above six already come back as
        // null.
        return graphemeCount != null && graphemeCount in 1..maxLargeEmojiGraphemeCount
    }

    fun isSingleEmojiGrapheme(rawText: String): Boolean =
        rawText.trim().emojiGraphemeCountOrNull(maxGraphemeCount = 1) == 1

    // Counts emoji graphemes (ZWJ sequences, flag pairs, keycaps); null on any non-emoji content
    // or once the count exceeds maxGraphemeCount.
    private fun String.emojiGraphemeCountOrNull(maxGraphemeCount: Int): Int? {
        if (isEmpty()) return null

        var graphemes = 0
        var index = 0
        var sawEmoji = false
        var inZwjSequence = false
        var regionalIndicatorRun = 0

        while (index < length) {
            val codePoint = codePointAt(index)
            when {
                codePoint == zeroWidthJoiner -> {
                    // A joiner must follow an emoji and cannot repeat, so leading or doubled
                    // U+200D returns null.
                    if (!sawEmoji || inZwjSequence) return null
                    inZwjSequence = true
                    regionalIndicatorRun = 0
                }
                // Skin tones, variation selectors and tag characters add no grapheme, so U+1F44D
                // followed by U+1F3FD counts 1.
                codePoint.isEmojiModifier() -> {
                    if (!sawEmoji) return null
                }
                // Base, optional selector and U+20E3 count as one grapheme. A bare "1" has no
                // sequence end, falls to the else branch and returns null.
                codePoint.isKeycapBase() && keycapSequenceEnd(index) != null -> {
                    graphemes += 1
                    // Jumps to the U+20E3 index. Adding the base's char count then steps past it,
                    // because the ASCII base and U+20E3 are each one char.
                    index = keycapSequenceEnd(index)!!
                    inZwjSequence = false
                    regionalIndicatorRun = 0
                    sawEmoji = true
                    // Checked here because continue skips the limit check further down.
                    if (graphemes > maxGraphemeCount) return null
                    index += Character.charCount(codePoint)
                    continue
                }
                codePoint.isRegionalIndicator() -> {
                    // Indicators pair into flags: run positions 0 and 1 count one grapheme, and a
                    // third indicator starts another.
                    if (regionalIndicatorRun % 2 == 0 && !inZwjSequence) graphemes += 1
                    regionalIndicatorRun += 1
                    inZwjSequence = false
                    sawEmoji = true
                }
                codePoint.isEmojiCodePoint() -> {
                    // After a joiner the emoji extends the current grapheme, so man, ZWJ, woman
                    // counts 1.
                    if (!inZwjSequence) graphemes += 1
                    inZwjSequence = false
                    regionalIndicatorRun = 0
                    sawEmoji = true
                }
                else -> return null
            }

            if (graphemes > maxGraphemeCount) return null
            index += Character.charCount(codePoint)
        }

        // A trailing joiner leaves inZwjSequence set, so the text is rejected.
        return graphemes.takeIf { sawEmoji && !inZwjSequence }
    }

    private fun String.keycapSequenceEnd(startIndex: Int): Int? {
        // Skips the base, allows one optional variation selector, then returns the index of
        // U+20E3. It returns null if U+20E3 is absent or the text ends. For "#", U+FE0F, U+20E3
        // the result is 2.
        var cursor = startIndex + Character.charCount(codePointAt(startIndex))
        if (cursor >= length) return null
        when (codePointAt(cursor)) {
            variationSelectorText,
            variationSelectorEmoji -> {
                cursor += Character.charCount(codePointAt(cursor))
                if (cursor >= length) return null
            }
        }
        return cursor.takeIf { codePointAt(it) == combiningEnclosingKeycap }
    }

    private fun Int.isEmojiCodePoint(): Boolean =
        this in 0x1F000..0x1FAFF ||
            this in 0x2600..0x27BF ||
            this in 0x2300..0x23FF ||
            this in 0x2B00..0x2BFF ||
            this in 0x2934..0x2935 ||
            this == 0x00A9 ||
            this == 0x00AE ||
            this == 0x3030 ||
            this == 0x303D ||
            this == 0x3297 ||
            this == 0x3299

    private fun Int.isEmojiModifier(): Boolean =
        this == variationSelectorText ||
            this == variationSelectorEmoji ||
            this == combiningEnclosingKeycap ||
            this in 0x1F3FB..0x1F3FF ||
            this in 0xE0020..0xE007F

    private fun Int.isKeycapBase(): Boolean =
        this == '#'.code || this == '*'.code || this in '0'.code..'9'.code

    private fun Int.isRegionalIndicator(): Boolean =
        this in 0x1F1E6..0x1F1FF

    private const val zeroWidthJoiner: Int = 0x200D
    private const val variationSelectorText: Int = 0xFE0E
    private const val variationSelectorEmoji: Int = 0xFE0F
    private const val combiningEnclosingKeycap: Int = 0x20E3
}
