/*
 * Turns a pending thumbnail request into a pager scroll, then clears the shared request state once
 * that request is handled. The request identity is mapped to a page through the prepared catalog.
 * Targets outside the item list, and pages already settled with no scroll running, are cleared
 * without scrolling. Otherwise the pager animates to the page, and the finally block decides, even
 * on cancellation, whether to clear the request.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun syncThumbnailPagerRequest(
    request: FullscreenThumbnailPagerRequest?,
    pagerState: PagerState,
    currentPreparedCatalog: State<FullscreenSqlGalleryPreparedCatalog>,
    currentGalleryItems: State<List<FullscreenSqlGalleryItem>>,
    thumbnailPagerRequest: MutableState<FullscreenThumbnailPagerRequest?>,
) {
    val pendingRequest = request ?: return
    val requestedIdentity = pendingRequest.identity
    val preparedCatalog = currentPreparedCatalog.value
    val galleryItems = currentGalleryItems.value
    val targetPage = preparedCatalog.indexOf(requestedIdentity)
    if (targetPage !in galleryItems.indices) {
        // Clears only if no newer request has replaced this one, so a fresh tap is not lost.
        if (thumbnailPagerRequest.value == pendingRequest) {
            thumbnailPagerRequest.value = null
        }
        return
    }
    // Example: the requested identity maps to page 3, settledPage is 3 and no scroll is running,
    // so there is nothing to animate.
    val alreadySettled = requestedIdentity ==
        galleryItems.getOrNull(pagerState.settledPage)?.identity
    if (alreadySettled && !pagerState.isScrollInProgress) {
        if (thumbnailPagerRequest.value == pendingRequest) {
            thumbnailPagerRequest.value = null
        }
        return
    }
    var completedWithoutException = false
    try {
        pagerState.animateScrollToPage(
            page = targetPage,
            animationSpec = fullscreenMediaPageAnimationSpec,
        )
        completedWithoutException = true
    } finally {
        // Re-reads the request and item list because either may have changed during the animation,
        // and cancellation also ends up here.
        val latestRequest = thumbnailPagerRequest.value
        val settledIdentity = currentGalleryItems.value.getOrNull(pagerState.settledPage)?.identity
        if (shouldClearFullscreenThumbnailPagerRequest(
                currentRequest = latestRequest,
                completedRequest = pendingRequest,
                animationCompleted = completedWithoutException,
                settledIdentity = settledIdentity,
            )
        ) {
            thumbnailPagerRequest.value = null
        }
    }
}

/** The page turn of the fullscreen pager when a thumbnail is tapped. */
internal val fullscreenMediaPageAnimationSpec: AnimationSpec<Float> = tween(durationMillis = 280, easing = FastOutSlowInEasing)
