/*
 * Tells the shared gallery viewport registry which timeline source the fullscreen pager has
 * settled on. A launched coroutine watches the pager's settled page and scroll flag, and ignores
 * every change while a scroll is running or the source list is empty. On each settle it derives a
 * direction from the previous settled page and asks the source index for a window around that one
 * source. It then publishes that window under the owner id. The last published interest lives in a
 * remembered holder and is fed into the next window call. A disposable effect clears the owner's
 * entry when the composable leaves.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import com.alnemex.android.db.SqlPresentationBitmapSurface
import com.alnemex.android.db.TimelinePresentationGalleryConsumer
import com.alnemex.android.db.TimelinePresentationGalleryViewportRegistry
import com.alnemex.android.db.TimelinePresentationSourceKey
import com.alnemex.android.db.TimelinePresentationViewportInterest
import com.alnemex.android.db.TimelinePresentationViewportSourceIndex
import kotlin.jvm.internal.Ref

@Composable
private fun PublishFullscreenTimelineBlobInterest(
    ownerId: String,
    scopeKind: String,
    scopeId: String,
    orderedSources: List<TimelinePresentationSourceKey>,
    sourceIndex: TimelinePresentationViewportSourceIndex,
    pagerState: PagerState
) {
    // The holder survives recomposition and is recreated only when the owner or scope changes. It
    // is a plain reference, not snapshot state, so writing it never triggers recomposition or
    // restarts the effect.
    val publishedInterest = remember(ownerId, scopeKind, scopeId) {
        Ref.ObjectRef<TimelinePresentationViewportInterest?>()
    }
    LaunchedEffect(ownerId, scopeKind, scopeId, orderedSources, sourceIndex) {
        var previousSettledPage: Int? = null
        // snapshotFlow emits only when the pair changes. coerceAtLeast(0) keeps an empty list from
        // producing coerceIn(0, -1), which would throw; with 5 sources a settled page of 7 becomes
        // 4.
        snapshotFlow {
            Pair(
                pagerState.settledPage.coerceIn(0, orderedSources.lastIndex.coerceAtLeast(0)),
                pagerState.isScrollInProgress
            )
        }.collect { (settledPage, scrolling) ->
            if (scrolling || orderedSources.isEmpty()) return@collect
            // Past the empty check, lastIndex is at least 0, so this range is always valid.
            val safePage = settledPage.coerceIn(0, orderedSources.lastIndex)
            // On the first settle after the effect starts, previousIndex is null.
            val direction = FullscreenSqlGalleryPolicy.viewportDirection(
                previousIndex = previousSettledPage,
                currentIndex = safePage,
                // The move between two settled pages gives the direction.
                isScrolling = true
            )
            previousSettledPage = safePage
            // The previous interest is passed in, so the index can build the new window relative
            // to what was last published.
            val interest = sourceIndex.window(
                previous = publishedInterest.element,
                visibleSources = listOf(orderedSources[safePage]),
                direction = direction,
                requestedOwnerCount = 16,
                bitmapSurface = SqlPresentationBitmapSurface.ViewerRail
            )
            // Publishes the values window returned, not the raw inputs. checkNotNull throws
            // IllegalStateException if the window came back without an owner count.
            TimelinePresentationGalleryViewportRegistry.publish(
                ownerId = ownerId,
                consumer = fullscreenTimelinePresentationGalleryConsumer(scopeKind, scopeId),
                visibleSources = interest.visibleSources,
                direction = interest.direction,
                requestedOwnerCount = checkNotNull(interest.requestedOwnerCount),
                foregroundPriority = 2,
                bitmapSurface = interest.bitmapSurface
            )
            // Stored only after publish returns, so a throw above leaves the old interest in
            // place.
            publishedInterest.element = interest
        }
    }
    // Keyed only on ownerId, while the launched effect also restarts on scope or source changes.
    // Those restarts republish without clearing first.
    DisposableEffect(ownerId) {
        TimelineBlobInterestDisposable(ownerId)
    }
}

/** The fullscreen viewer pages through the timeline of its chat, so it asks as that timeline. */
internal fun fullscreenTimelinePresentationGalleryConsumer(scopeKind: String, scopeId: String): TimelinePresentationGalleryConsumer =
    TimelinePresentationGalleryConsumer.timelineScope(scopeKind, scopeId)
