package com.alnemex.android.ui.wallet

/**
 * Pixel measurements for drawing one emoji preview: offset, box and text size.
 */
internal data class DraftEditorEmojiPreviewMetrics(
    val leftPx: Float,
    val topPx: Float,
    val boxSizePx: Float,
    val textSizePx: Float,
)
