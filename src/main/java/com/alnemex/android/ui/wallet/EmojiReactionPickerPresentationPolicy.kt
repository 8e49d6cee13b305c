/*
 * Sets the reaction picker's panel size and drag threshold. The target's text falls back to its
 * trimmed title when the body is blank.
 */
package com.alnemex.android.ui.wallet

object EmojiReactionPickerPresentationPolicy {
    const val panelHeightFraction = 0.52f
    const val dismissDragThresholdPixels = 92f

    fun targetText(target: ChatReplyPreviewModel): String {
        return target.body.trim().ifBlank { target.title.trim() }
    }
}
