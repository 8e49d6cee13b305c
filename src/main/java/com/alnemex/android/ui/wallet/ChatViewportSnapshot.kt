/*
 * Freezes a LazyListState layout into plain values that later visibility checks can read without
 * touching live state. from copies each visible item's index, offset, size and key, and attaches
 * the presentation sources of the timeline row at that index. It also records whether the list's
 * tail fits on screen. Empty stands in for a list with nothing laid out.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyListState

internal data class ChatViewportSnapshot(
    val visibleItems: List<ChatViewportItemSnapshot>,
    val viewportStartOffset: Int,
    val viewportEndOffset: Int,
    val isScrollInProgress: Boolean,
    val timelineRowCount: Int,
    val terminalTailVisible: Boolean = false
) {
    val firstVisibleIndex: Int? get() = visibleItems.minOfOrNull { it.index }
    val lastVisibleIndex: Int? get() = visibleItems.maxOfOrNull { it.index }
    /**
     * Returns null when nothing is visible and -1 when items are visible but none passes
     * ChatVisibilityThreshold, so callers can tell the two cases apart.
     */
    val lastSufficientlyVisibleIndex: Int?
        get() {
            if (visibleItems.isEmpty()) return null
            return visibleItems
                .filter { item ->
                    ChatVisibilityThreshold.isSufficientlyVisible(
                        offset = item.offset,
                        size = item.size,
                        viewportStartOffset = viewportStartOffset,
                        viewportEndOffset = viewportEndOffset
                    )
                }
                .maxOfOrNull { it.index }
                ?: -1
        }

    companion object {
        /**
         * The tail counts as visible here because an empty list has nothing left to scroll to.
         */
        val Empty = ChatViewportSnapshot(
            visibleItems = emptyList(),
            viewportStartOffset = 0,
            viewportEndOffset = 0,
            isScrollInProgress = false,
            timelineRowCount = 0,
            terminalTailVisible = true
        )

        fun from(listState: LazyListState, timelineRows: List<ChatTimelineRow>): ChatViewportSnapshot {
            val layout = listState.layoutInfo
            // This is -1 for an empty list, so no item can match by index and only the spacer key
            // can.
            val maximumIndex = layout.totalItemsCount - 1
            // The tail counts as visible when it fits inside the viewport, with a few pixels of slack.
            val terminalTailVisible = layout.visibleItemsInfo.firstOrNull {
                // Whichever of the spacer or the last item appears first in visibleItemsInfo
                // decides the result. For example, with viewport 0..1000, an item at offset 998
                // with size 10 ends at 1008, which is past 1004, so the tail is not visible.
                it.key == "chat_bottom_spacer" || it.index == maximumIndex
            }?.let { item ->
                item.offset >= layout.viewportStartOffset - 4 &&
                    item.offset + item.size <= layout.viewportEndOffset + 4
            } == true
            return ChatViewportSnapshot(
                visibleItems = layout.visibleItemsInfo.map { item ->
                    ChatViewportItemSnapshot(
                        index = item.index,
                        offset = item.offset,
                        size = item.size,
                        layoutKey = item.key.toString(),
                        presentationSources = timelineRows.getOrNull(item.index)
                            ?.timelinePresentationSources()
                            .orEmpty()
                    )
                },
                viewportStartOffset = layout.viewportStartOffset,
                viewportEndOffset = layout.viewportEndOffset,
                isScrollInProgress = listState.isScrollInProgress,
                timelineRowCount = timelineRows.size,
                terminalTailVisible = terminalTailVisible
            )
        }
    }
}
