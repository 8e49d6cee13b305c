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

/**
 * Where [emoji] shows on an editor image of [width] x [height] px: its text at the size the export
 * draws it (DraftEditorExport), centred on its point in a box half again as large.
 */
internal fun draftEditorEmojiPreviewMetrics(emoji: DraftEditorEmoji, width: Float, height: Float): DraftEditorEmojiPreviewMetrics {
    val textSizePx = minOf(width, height) * 0.12f * emoji.scale.draftEditorNormalizedEmojiScale()
    val boxSizePx = textSizePx * 1.5f
    return DraftEditorEmojiPreviewMetrics(emoji.x * width - boxSizePx / 2f, emoji.y * height - boxSizePx / 2f, boxSizePx, textSizePx)
}
