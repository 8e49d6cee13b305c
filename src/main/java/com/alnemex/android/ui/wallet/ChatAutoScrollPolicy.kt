/*
 * Decides whether a chat list should jump to its end after its item count changes, always doing so
 * when the list was empty before and is not now.
 */
package com.alnemex.android.ui.wallet

internal object ChatAutoScrollPolicy {
    /**
     * The last previously existing item must be visible with no scroll running: with 10 old items,
     * last visible index 9 counts as bottom, 8 does not.
     */
    fun wasAtBottom(
        previousItemCount: Int,
        lastVisibleItemIndex: Int?,
        isScrollInProgress: Boolean,
    ): Boolean =
        previousItemCount > 0 &&
            !isScrollInProgress &&
            lastVisibleItemIndex != null &&
            lastVisibleItemIndex >= previousItemCount - 1

    fun shouldScrollToBottom(
        previousItemCount: Int,
        currentItemCount: Int,
        lastVisibleItemIndex: Int?,
        isScrollInProgress: Boolean,
    ): Boolean =
        currentItemCount > 0 &&
            (
                previousItemCount <= 0 ||
                    wasAtBottom(
                        previousItemCount = previousItemCount,
                        lastVisibleItemIndex = lastVisibleItemIndex,
                        isScrollInProgress = isScrollInProgress,
                    )
                )
}
