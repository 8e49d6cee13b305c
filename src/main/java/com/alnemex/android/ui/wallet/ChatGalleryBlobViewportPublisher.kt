/*
 * Turns the rows visible in the chat gallery grid into a list of source keys and a scroll
 * direction, then publishes that viewport interest to the shared gallery registry. Two Ref holders
 * keep state between calls: the first visible item index and the last published interest. Each
 * call asks the source index for a new window based on the previous interest, publishes it, and
 * then stores it.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlPresentationBitmapSurface
import com.alnemex.android.db.TimelinePresentationGalleryConsumer
import com.alnemex.android.db.TimelinePresentationGalleryViewportRegistry
import com.alnemex.android.db.TimelinePresentationSourceKey
import com.alnemex.android.db.TimelinePresentationViewportInterest
import com.alnemex.android.db.TimelinePresentationViewportSourceIndex
import com.alnemex.android.db.TimelineViewportDirection

import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtMost

private class ChatGalleryBlobViewportPublisher(
    private val itemsPerRow: Int,
    private val stableSourceKeys: List<TimelinePresentationSourceKey>,
    private val previousFirstItemIndex: Ref.ObjectRef<Int?>,
    private val sourceIndex: TimelinePresentationViewportSourceIndex,
    private val publishedInterest: Ref.ObjectRef<TimelinePresentationViewportInterest?>,
    private val ownerId: String,
    private val consumer: TimelinePresentationGalleryConsumer
) {
    operator fun invoke(pair: Pair<List<Int>, Boolean>) {
        val (visibleRows, flinging) = pair
        if (visibleRows.isEmpty()) return
        // Rows are turned into item indexes. For example, with itemsPerRow 3 and visibleRows [2,
        // 4], first is 6 and last is (4 + 1) * 3 = 15; with 13 keys, the last index is capped at
        // 13 and subList(6, 13) is taken.
        val firstVisibleIndex = (visibleRows.minOrNull() ?: 0) * itemsPerRow
        val lastVisibleIndex = ((visibleRows.maxOrNull() ?: 0) + 1) * itemsPerRow
        val boundedLastIndex = lastVisibleIndex.coerceAtMost(stableSourceKeys.size)
        val previousIndex = previousFirstItemIndex.element
        // The first call has no previous index, so it reports Idle, as does a scroll that keeps
        // the same first item.
        val direction = when {
            previousIndex == null -> TimelineViewportDirection.Idle
            firstVisibleIndex < previousIndex -> TimelineViewportDirection.TowardOlder
            firstVisibleIndex > previousIndex -> TimelineViewportDirection.TowardNewer
            else -> TimelineViewportDirection.Idle
        }
        previousFirstItemIndex.element = firstVisibleIndex
        val visibleKeys = stableSourceKeys.subList(firstVisibleIndex, boundedLastIndex)
        // While flinging, it asks for 8 owners on the ViewerRail surface; at rest it asks for 16
        // owners on the ArchiveLibrary surface.
        val nextInterest = sourceIndex.window(
            previous = publishedInterest.element,
            visibleSources = visibleKeys,
            direction = direction,
            requestedOwnerCount = if (flinging) 8 else 16,
            bitmapSurface = if (flinging) SqlPresentationBitmapSurface.ViewerRail else SqlPresentationBitmapSurface.ArchiveLibrary
        )
        TimelinePresentationGalleryViewportRegistry.publish(
            ownerId = ownerId,
            consumer = consumer,
            visibleSources = nextInterest.visibleSources,
            direction = nextInterest.direction,
            requestedOwnerCount = checkNotNull(nextInterest.requestedOwnerCount),
            bitmapSurface = nextInterest.bitmapSurface
        )
        // The interest is saved only after publishing, so the next window is built from the
        // interest that was actually published.
        publishedInterest.element = nextInterest
    }
}
