/*
 * Holds one immutable picture of the timeline's on-screen rows, by index and by key, plus the
 * scroll state and the total row count.
 */
package com.alnemex.android.ui.wallet

data class GroupTimelineViewportSnapshot(
    val firstVisibleRowIndex: Int?,
    val lastVisibleRowIndex: Int?,
    val lastSufficientlyVisibleRowIndex: Int?,
    val sufficientlyVisibleKeys: Set<String>,
    val bottomVisibleKeys: Set<String>,
    val isBottomVisible: Boolean,
    val isScrollInProgress: Boolean,
    val rowCount: Int,
) {
    companion object {
        /**
         * The state for a timeline with no rows: all indices are null, both key sets are empty,
         * and the bottom counts as visible.
         */
        val Empty = GroupTimelineViewportSnapshot(
            firstVisibleRowIndex = null,
            lastVisibleRowIndex = null,
            lastSufficientlyVisibleRowIndex = null,
            sufficientlyVisibleKeys = emptySet(),
            bottomVisibleKeys = emptySet(),
            isBottomVisible = true,
            isScrollInProgress = false,
            rowCount = 0,
        )
    }
}
