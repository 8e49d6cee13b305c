/*
 * Judges whether an item shows enough of itself in the viewport, needing the smaller of a fraction
 * of its height or a fixed pixel count.
 */
package com.alnemex.android.ui.wallet

internal object ChatVisibilityThreshold {
    /**
     * For example, size 200 gives min(70, 24) = 24 and size 40 gives 14. Size 2 gives 0, which is
     * raised to 1 so that a zero overlap never passes.
     */
    fun requiredVisibleHeight(
        itemSize: Int,
        minimumVisibleFraction: Float = 0.35f,
        minimumVisiblePixels: Int = 24
    ): Int = minOf((itemSize * minimumVisibleFraction).toInt(), minimumVisiblePixels)
        .coerceAtLeast(1)

    fun isSufficientlyVisible(
        offset: Int,
        size: Int,
        viewportStartOffset: Int,
        viewportEndOffset: Int,
        minimumVisibleFraction: Float = 0.35f,
        minimumVisiblePixels: Int = 24
    ): Boolean {
        // The overlap is clipped to both edges. For example, offset -30 and size 100 in viewport
        // 0..800 give 70 - 0 = 70, and an item fully outside gives 0.
        val overlap = (
            minOf(offset + size, viewportEndOffset) - maxOf(offset, viewportStartOffset)
            ).coerceAtLeast(0)
        return overlap >= requiredVisibleHeight(size, minimumVisibleFraction, minimumVisiblePixels)
    }
}
