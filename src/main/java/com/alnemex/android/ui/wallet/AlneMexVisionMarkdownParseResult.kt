/*
 * Holds parsed markdown segments; visibleText joins their text, and firstUrl returns the first
 * non-null segment URL.
 */
package com.alnemex.android.ui.wallet

internal data class AlneMexVisionMarkdownParseResult(
    val segments: List<AlneMexVisionMarkdownSegment>,
) {
    val visibleText: String
        get() = segments.joinToString(separator = "") { it.text }

    val firstUrl: String?
        get() = segments.firstNotNullOfOrNull { it.url }
}
