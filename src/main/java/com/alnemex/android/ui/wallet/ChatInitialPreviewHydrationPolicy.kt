/*
 * Merges a trailing window and a window around the jump row into one sorted, duplicate-free index
 * list. Both windows are clipped to the row range.
 */
package com.alnemex.android.ui.wallet

/** Chooses the preview rows to hydrate: the trailing rows plus the rows around a jump target. */
internal object ChatInitialPreviewHydrationPolicy {
    fun rowIndices(
        rowCount: Int,
        jumpRowIndex: Int?,
        trailingRowCount: Int = 32,
        jumpRadius: Int = 16,
    ): List<Int> {
        if (rowCount <= 0) return emptyList()
        val indices = LinkedHashSet<Int>()
        // Negative sizes count as zero; a zero radius adds only the jump row itself.
        val trailingCount = trailingRowCount.coerceAtLeast(0)
        if (trailingCount > 0) {
            val first = (rowCount - trailingCount).coerceAtLeast(0)
            for (index in first until rowCount) indices.add(index)
        }
        // Example: rowCount 40 gives trailing rows 8..39, and jump row 2 with radius 16 adds
        // 0..18, so the result is 0..39. Jump indices outside the rows are ignored.
        jumpRowIndex
            ?.takeIf { it in 0 until rowCount }
            ?.let { jumpIndex ->
                val radius = jumpRadius.coerceAtLeast(0)
                val first = (jumpIndex - radius).coerceAtLeast(0)
                val last = (jumpIndex + radius).coerceAtMost(rowCount - 1)
                for (index in first..last) indices.add(index)
            }
        return indices.sorted()
    }
}
