/*
 * Pure geometry and limits for centering a reply target, used by the scroll-centering loop.
 */
package com.alnemex.android.ui.wallet

internal object ChatReplyTargetHighlightPolicy {
    const val durationMillis: Long = 900L
    const val maxCenteringPasses: Int = 3
    const val centerTolerancePixels: Float = 2f

    /**
     * Item 700..800 in viewport 0..1000 gives 750 - 500 = 250, so it sits below center.
     */
    fun scrollDeltaToCenter(
        viewportStartOffset: Int,
        viewportEndOffset: Int,
        itemOffset: Int,
        itemSize: Int,
    ): Float = itemOffset + itemSize / 2f - (viewportStartOffset + viewportEndOffset) / 2f

    /**
     * Also true when the list is pinned at the edge the item lies toward.
     */
    fun isCenteredArrival(
        isVisible: Boolean,
        centerDelta: Float,
        canScrollBackward: Boolean,
        canScrollForward: Boolean,
    ): Boolean = isVisible && (
        kotlin.math.abs(centerDelta) <= centerTolerancePixels ||
            (centerDelta < 0f && !canScrollBackward) ||
            (centerDelta > 0f && !canScrollForward)
        )
}
