/*
 * Pure predicates that decide when a chat list stays pinned to its bottom, built around a follow
 * intent that only the end of a user scroll re-derives from terminal spacer visibility. The other
 * checks combine that intent with first bottom frame readiness, scroll activity and a pending
 * timeline-message request.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyListState

object ChatBottomAnchorPolicy {
    enum class ScrollActivity {
        Idle,
        Programmatic,
        User,
    }

    /**
     * A prior revision is required, so the first revision seen never requests an anchor; a user
     * scroll, a pending requested message or an empty list also block it.
     */
    fun shouldRequestTailLayoutAnchor(
        previous: ChatTailLayoutRevision?,
        current: ChatTailLayoutRevision,
        initialBottomFrameReady: Boolean,
        bottomFollowIntent: Boolean,
        scrollActivity: ScrollActivity,
        hasRequestedTimelineMessage: Boolean,
    ): Boolean =
        previous != null &&
            previous != current &&
            initialBottomFrameReady &&
            bottomFollowIntent &&
            scrollActivity != ScrollActivity.User &&
            !hasRequestedTimelineMessage &&
            current.lazyItemCount > 0

    fun followIntentAfterScrollStateChange(
        currentFollowIntent: Boolean,
        wasScrollInProgress: Boolean,
        isScrollInProgress: Boolean,
        terminalSpacerFullyVisible: Boolean,
        scrollWasUserInitiated: Boolean = true,
    ): Boolean {
        // Programmatic scrolls and scrolls still running keep the current intent; only a finished
        // user scroll resets it to whether the spacer is fully shown.
        if (wasScrollInProgress && !isScrollInProgress && scrollWasUserInitiated) {
            return terminalSpacerFullyVisible
        }
        return currentFollowIntent
    }

    fun groupTerminalSpacerIndex(messageCount: Int, hasHistoryLoadingRow: Boolean): Int {
        // An empty list yields index 1, while 5 messages give 5, or 6 with a history loading row.
        if (messageCount <= 0) return 1
        return messageCount + if (hasHistoryLoadingRow) 1 else 0
    }

    /**
     * Corrects only while following, with nothing moving, once the spacer has drifted out of full
     * view.
     */
    fun shouldCorrectTailLayoutAfterRemeasure(
        initialBottomFrameReady: Boolean,
        bottomFollowIntent: Boolean,
        isScrollInProgress: Boolean,
        isUserDragging: Boolean,
        hasRequestedTimelineMessage: Boolean,
        terminalSpacerFullyVisible: Boolean,
    ): Boolean =
        initialBottomFrameReady &&
            bottomFollowIntent &&
            !isScrollInProgress &&
            !isUserDragging &&
            !hasRequestedTimelineMessage &&
            !terminalSpacerFullyVisible

    fun shouldFollowBottomMutation(
        bottomFollowIntent: Boolean,
        isScrollInProgress: Boolean,
    ): Boolean =
        bottomFollowIntent && !isScrollInProgress

    fun shouldJumpImmediatelyForNewTail(
        isOutboundEntry: Boolean,
        isLocalUploadEntry: Boolean,
        wasBottomAnchored: Boolean,
    ): Boolean =
        isOutboundEntry || isLocalUploadEntry || wasBottomAnchored

    /**
     * Hidden until the first bottom frame is ready and while following; then shown for unread
     * messages below or a hidden tail.
     */
    fun shouldShowBottomJumpButton(
        initialBottomFrameReady: Boolean,
        bottomFollowIntent: Boolean,
        terminalTailVisible: Boolean,
        unreadMessagesBelowCount: Int,
    ): Boolean =
        initialBottomFrameReady &&
            !bottomFollowIntent &&
            (unreadMessagesBelowCount > 0 || !terminalTailVisible)
}

/**
 * True when the item with this key is laid out and lies wholly inside the viewport.
 */
internal fun LazyListState.isTerminalSpacerFullyVisible(key: Any): Boolean {
    val info = layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.key == key } ?: return false
    // Both edges must lie in the viewport, so an item cut off at either end counts as not fully
    // visible.
    return item.offset >= info.viewportStartOffset && item.offset + item.size <= info.viewportEndOffset
}
