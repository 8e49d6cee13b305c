/*
 * Handles a pager settle event and keeps the thumbnail strip in step with the settled page. Once
 * scrolling stops, it clears the drag flag and resolves any pending thumbnail request. If no
 * request is left pending, it shows the strip, extends its auto-hide delay and scrolls the strip
 * to the settled page.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun chatFullscreenThumbnailPageSelected(
    pair: Pair<Int, Boolean>,
    thumbnailListState: LazyListState,
    pagerUserDragObserved: MutableState<Boolean>,
    thumbnailPagerRequest: MutableState<FullscreenThumbnailPagerRequest?>,
    currentGalleryItems: State<List<FullscreenSqlGalleryItem>>,
    showThumbnailStrip: MutableState<Boolean>,
    protectedThumbnailAutoHideUntilMillis: MutableState<Long>,
    thumbnailAutoHideDelayMillis: MutableState<Long>,
) {
    val (settledPage, isScrollInProgress) = pair
    // Mid-scroll events return early without clearing the drag flag, so a drag seen during the
    // scroll still counts at the settle.
    if (isScrollInProgress) return
    val userObservedDrag = pagerUserDragObserved.value
    pagerUserDragObserved.value = false
    val pendingRequest = thumbnailPagerRequest.value
    if (pendingRequest != null) {
        val settledItem = currentGalleryItems.value.getOrNull(settledPage)
        // The pager reached the requested item, so the request is cleared and the strip is not
        // touched.
        if (settledItem?.identity == pendingRequest.identity) {
            if (thumbnailPagerRequest.value == pendingRequest) thumbnailPagerRequest.value = null
            return
        }
        // Without a user drag, a pending request for another item stays pending and nothing else
        // happens.
        if (!userObservedDrag) return
        if (thumbnailPagerRequest.value == pendingRequest) thumbnailPagerRequest.value = null
    }
    showThumbnailStrip.value = true
    updateThumbnailAutoHideDelay(
        protectedThumbnailAutoHideUntilMillis,
        thumbnailAutoHideDelayMillis,
        5000L
    )
    // Suspends until the strip's scroll animation ends or is cancelled.
    thumbnailListState.animateScrollToItem(settledPage)
}
