/*
 * Maps a list viewport's visible items onto timeline row indexes and derives a preload window
 * around them. The key-list capture builds a key-to-index map and hands off to the map-based
 * capture; nearViewportRange then reads that snapshot's first and last indexes.
 */
package com.alnemex.android.ui.wallet

import kotlin.ranges.IntRange

internal object GroupTimelineViewportPolicy {
    /**
     * If a key repeats, associate keeps its last index.
     */
    fun capture(
        rowKeys: List<String>,
        viewport: ChatVisibleItemsSnapshot,
        isScrollInProgress: Boolean,
        isBottomVisible: Boolean,
    ): GroupTimelineViewportSnapshot {
        val rowIndexByKey = rowKeys.withIndex().associate { it.value to it.index }
        return capture(
            rowIndexByKey = rowIndexByKey,
            rowCount = rowKeys.size,
            viewport = viewport,
            isScrollInProgress = isScrollInProgress,
            isBottomVisible = isBottomVisible,
        )
    }

    fun capture(
        rowIndexByKey: Map<String, Int>,
        rowCount: Int,
        viewport: ChatVisibleItemsSnapshot,
        isScrollInProgress: Boolean,
        isBottomVisible: Boolean,
    ): GroupTimelineViewportSnapshot {
        // With no rows, the empty snapshot is returned but still carries both caller flags.
        if (rowCount <= 0) {
            return GroupTimelineViewportSnapshot.Empty.copy(
                isBottomVisible = isBottomVisible,
                isScrollInProgress = isScrollInProgress,
            )
        }
        // Visible items whose keys are not rows are dropped, so first and last come out null when
        // none match.
        val rowIndexes = viewport.items.mapNotNull { rowIndexByKey[it.key] }
        val sufficientKeys = ChatVisibleMessagePolicy.sufficientlyVisibleKeys(viewport)
            .filterTo(linkedSetOf()) { it in rowIndexByKey }
        val bottomVisibleKeys = viewport.items.map { it.key }
            .filter { it in rowIndexByKey && ChatVisibleMessagePolicy.itemBottomWasVisible(it, viewport) }
            .toCollection(LinkedHashSet())
        // Highest row index among the sufficiently visible keys, or -1 when there are none.
        val bottomVisibleIndex = sufficientKeys
            .mapNotNull { rowIndexByKey[it] }
            .maxOrNull() ?: -1
        return GroupTimelineViewportSnapshot(
            firstVisibleRowIndex = rowIndexes.minOrNull(),
            lastVisibleRowIndex = rowIndexes.maxOrNull(),
            lastSufficientlyVisibleRowIndex = bottomVisibleIndex,
            sufficientlyVisibleKeys = sufficientKeys,
            bottomVisibleKeys = bottomVisibleKeys,
            isBottomVisible = isBottomVisible,
            isScrollInProgress = isScrollInProgress,
            rowCount = rowCount,
        )
    }

    fun nearViewportRange(
        snapshot: GroupTimelineViewportSnapshot,
        rowCount: Int,
        preloadRadius: Int = 8,
    ): IntRange? {
        if (rowCount <= 0) {
            return null
        }
        val radius = preloadRadius.coerceAtLeast(0)
        val first = snapshot.firstVisibleRowIndex
        val last = snapshot.lastVisibleRowIndex
        // With no visible rows, the window ends at the last row and spans 2*radius+1 rows, so 50
        // rows with radius 8 gives 33..49.
        if (first == null || last == null) {
            val start = (rowCount - (radius * 2 + 1)).coerceAtLeast(0)
            return start..(rowCount - 1)
        }
        // Otherwise the visible span widens by radius on each side, clamped to the list, so first
        // 3 and last 10 give 0..18.
        return (first - radius).coerceAtLeast(0)..(last + radius).coerceAtMost(rowCount - 1)
    }
}
