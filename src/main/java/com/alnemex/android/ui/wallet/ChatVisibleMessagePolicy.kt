/*
 * Decides which chat rows count as seen, from a snapshot of item offsets and sizes measured
 * against the viewport's start and end offsets. visibleHeight clips each item to the viewport.
 * isSufficientlyVisible adds a pixel floor and a fractional share on top of that.
 * lastVisibleRowIndex and sufficientlyVisibleKeys both filter through isSufficientlyVisible, while
 * itemBottomWasVisible only tests where a row's bottom edge lies. No state is kept between calls.
 */
package com.alnemex.android.ui.wallet

object ChatVisibleMessagePolicy {
    // Returns null when there is nothing to compare, -1 when no known row is sufficiently visible.
    fun lastVisibleRowIndex(
        rowKeys: List<String>,
        viewport: ChatVisibleItemsSnapshot,
    ): Int? {
        if (rowKeys.isEmpty() || viewport.items.isEmpty()) return null
        // If rowKeys holds a key twice, the later index wins, because associate keeps the last
        // pair.
        val indexByKey = rowKeys.withIndex().associate { (index, key) -> key to index }
        // Viewport items whose keys are missing from rowKeys are dropped, so -1 also results when
        // every visible item is unknown; maxOrNull picks the row furthest down the list.
        return viewport.items
            .asSequence()
            .filter { item -> isSufficientlyVisible(item, viewport) }
            .mapNotNull { item -> indexByKey[item.key] }
            .maxOrNull()
            ?: -1
    }

    /**
     * The linked set keeps viewport order, and repeated keys collapse to one entry.
     */
    fun sufficientlyVisibleKeys(
        viewport: ChatVisibleItemsSnapshot,
        minimumVisibleFraction: Float = DEFAULT_MINIMUM_VISIBLE_FRACTION,
        minimumVisiblePixels: Int = DEFAULT_MINIMUM_VISIBLE_PIXELS,
    ): Set<String> = viewport.items
        .asSequence()
        .filter { item -> isSufficientlyVisible(item, viewport, minimumVisibleFraction, minimumVisiblePixels) }
        .mapTo(linkedSetOf()) { item -> item.key }

    fun itemBottomWasVisible(
        key: String,
        viewport: ChatVisibleItemsSnapshot,
        tolerancePixels: Int = DEFAULT_BOTTOM_TOLERANCE_PIXELS,
    ): Boolean {
        // A key absent from the snapshot counts as not visible.
        val item = viewport.items.firstOrNull { item -> item.key == key } ?: return false
        if (visibleHeight(item, viewport) <= 0) return false
        // Example: offset 900 and size 120 end at 1020; with viewport end 1000 and tolerance 4,
        // 1020 <= 1004 fails.
        return item.offset + item.size <= viewport.viewportEndOffset + tolerancePixels
    }

    /**
     * Overlap of the item span with the viewport span. Example: offset -50, size 100, viewport
     * 0..800 gives min(50, 800) - max(-50, 0) = 50.
     */
    private fun visibleHeight(item: ChatVisibleItemSnapshot, viewport: ChatVisibleItemsSnapshot): Int =
        (minOf(item.offset + item.size, viewport.viewportEndOffset) - maxOf(item.offset, viewport.viewportStartOffset))
            .coerceAtLeast(0)

    // A row counts once the given share of it, or of the viewport for rows taller than it, shows,
    // and at least minimumVisiblePixels (or the whole row when it is smaller).
    private fun isSufficientlyVisible(
        item: ChatVisibleItemSnapshot,
        viewport: ChatVisibleItemsSnapshot,
        minimumVisibleFraction: Float = DEFAULT_MINIMUM_VISIBLE_FRACTION,
        minimumVisiblePixels: Int = DEFAULT_MINIMUM_VISIBLE_PIXELS,
    ): Boolean {
        val visible = visibleHeight(item, viewport)
        if (visible <= 0) return false
        val viewportHeight = viewport.viewportEndOffset - viewport.viewportStartOffset
        // Example with an 800 px viewport: a 2000 px row needs 280 px (800 × 0.35). A 40 px row
        // needs max(14, min(24, 40)) = 24 px.
        val share = minOf(item.size, viewportHeight) * minimumVisibleFraction
        return visible >= minimumVisiblePixels.coerceAtMost(item.size) && visible >= share
    }

    private const val DEFAULT_MINIMUM_VISIBLE_FRACTION = 0.35f
    private const val DEFAULT_MINIMUM_VISIBLE_PIXELS = 24
    private const val DEFAULT_BOTTOM_TOLERANCE_PIXELS = 4
}
