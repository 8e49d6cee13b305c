/*
 * Moves a LazyListState toward a reply target in up to maxCenteringPasses passes. Each pass
 * resolves the index, jumps to the item if it is offscreen, then animates by the policy's center
 * delta and checks the result again. The index is resolved again after every suspending scroll
 * because the list can change while it animates. A null or negative index ends the whole call with
 * false. A shifted index or a missing layout entry only moves on to the next pass.
 */
@file:JvmName("ChatReplyTargetHighlightPolicyKt")

package com.alnemex.android.ui.wallet

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlin.math.abs

/**
 * Scrolls to the index given by [resolveIndex] and then nudges it towards the viewport center.
 * Returns true once the target is visible and centered (or pinned at a list edge).
 */
internal suspend fun LazyListState.animateScrollToReplyTargetCentered(resolveIndex: () -> Int?): Boolean {
    repeat(ChatReplyTargetHighlightPolicy.maxCenteringPasses) {
        val targetIndex = resolveIndex()?.takeIf { it >= 0 } ?: return false
        if (layoutInfo.visibleItemsInfo.none { it.index == targetIndex }) {
            // An index the list no longer accepts ends this pass; the next one resolves it again.
            try {
                animateScrollToItem(targetIndex)
            } catch (_: IndexOutOfBoundsException) {
                return@repeat
            } catch (_: IllegalArgumentException) {
                return@repeat
            }
        }
        // Resolving again after the jump catches rows inserted or removed during the animation, so
        // a changed index retries instead of centering the wrong row.
        val settledIndex = resolveIndex()?.takeIf { it >= 0 } ?: return false
        if (settledIndex != targetIndex) return@repeat
        val item = layoutInfo.visibleItemsInfo.firstOrNull { it.index == settledIndex } ?: return@repeat
        val delta = ChatReplyTargetHighlightPolicy.scrollDeltaToCenter(
            viewportStartOffset = layoutInfo.viewportStartOffset,
            viewportEndOffset = layoutInfo.viewportEndOffset,
            itemOffset = item.offset,
            itemSize = item.size,
        )
        // Deltas within 2 pixels are skipped, so 1.5 stays put while 250 scrolls 250 pixels
        // forward.
        if (abs(delta) > ChatReplyTargetHighlightPolicy.centerTolerancePixels) {
            animateScrollBy(delta)
        }
        val finalIndex = resolveIndex()?.takeIf { it >= 0 } ?: return false
        if (finalIndex != settledIndex) return@repeat
        val finalItem = layoutInfo.visibleItemsInfo.firstOrNull { it.index == finalIndex } ?: return@repeat
        val finalDelta = ChatReplyTargetHighlightPolicy.scrollDeltaToCenter(
            viewportStartOffset = layoutInfo.viewportStartOffset,
            viewportEndOffset = layoutInfo.viewportEndOffset,
            itemOffset = finalItem.offset,
            itemSize = finalItem.size,
        )
        // Any overlap with the viewport counts, so offset 990 and size 50 in a viewport ending at
        // 1000 is visible.
        val isVisible = finalItem.offset < layoutInfo.viewportEndOffset &&
            finalItem.offset + finalItem.size > layoutInfo.viewportStartOffset
        if (
            ChatReplyTargetHighlightPolicy.isCenteredArrival(
                isVisible = isVisible,
                centerDelta = finalDelta,
                canScrollBackward = canScrollBackward,
                canScrollForward = canScrollForward,
            )
        ) {
            return true
        }
    }
    return false
}
