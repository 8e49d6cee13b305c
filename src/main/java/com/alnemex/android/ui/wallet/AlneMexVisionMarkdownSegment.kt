/*
 * One run of parsed markdown text with its style and optional URL.
 */
package com.alnemex.android.ui.wallet

internal data class AlneMexVisionMarkdownSegment(
    val text: String,
    val style: AlneMexVisionMarkdownStyle,
    val url: String? = null,
)
