/*
 * Turns each chat viewport snapshot into a presentation viewport interest and publishes it for
 * this direct conversation. The scroll direction comes from comparing the first visible index with
 * the one kept in a shared reference. A policy profile sets how many owners and which bitmap
 * surface to ask for. The source index then widens the visible sources into a window, using the
 * last published interest. Both references are updated only after publishing, so the next snapshot
 * is compared with this one.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePresentationViewportInterest
import com.alnemex.android.db.TimelinePresentationViewportRegistry
import com.alnemex.android.db.TimelinePresentationViewportSourceIndex
import com.alnemex.android.db.TimelineViewportDirection
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class PresentationViewportCollector(
    private val previousFirstIndex: Ref.ObjectRef<Int?>,
    private val sourceIndex: TimelinePresentationViewportSourceIndex,
    private val publishedInterest: Ref.ObjectRef<TimelinePresentationViewportInterest?>,
    private val state: ConversationDetailState
) : FlowCollector<ChatPresentationViewportSnapshot> {
    override suspend fun emit(snapshot: ChatPresentationViewportSnapshot) {
        // For example, a previous first index of 10 and a current one of 7 gives TowardOlder, and
        // 10 to 12 gives TowardNewer. Equal indices, or a null on either side, give Idle.
        val direction =
            when {
                snapshot.firstVisibleIndex == null ||
                    previousFirstIndex.element == null ->
                    TimelineViewportDirection.Idle

                snapshot.firstVisibleIndex < requireNotNull(
                    previousFirstIndex.element
                ) -> TimelineViewportDirection.TowardOlder

                snapshot.firstVisibleIndex > requireNotNull(
                    previousFirstIndex.element
                ) -> TimelineViewportDirection.TowardNewer

                else -> TimelineViewportDirection.Idle
            }
        val profile =
            ChatPresentationViewportPolicy.requestProfile(
                visibleSourceCount = snapshot.visibleSources.size,
                isScrollInProgress = snapshot.isScrollInProgress
            )
        val nextInterest =
            sourceIndex.window(
                previous = publishedInterest.element,
                visibleSources = snapshot.visibleSources,
                direction = direction,
                requestedOwnerCount = profile.requestedOwnerCount,
                bitmapSurface = profile.bitmapSurface
            )
        // The windowed sources are published as the visible ones, while the snapshot's own sources
        // are passed as the required ones.
        TimelinePresentationViewportRegistry.publish(
            scopeKind = "direct",
            scopeId = state.conversation.id,
            visibleSources = nextInterest.visibleSources,
            requiredVisibleSources = snapshot.visibleSources,
            direction = nextInterest.direction,
            requestedOwnerCount = nextInterest.requestedOwnerCount,
            bitmapSurface = nextInterest.bitmapSurface
        )
        publishedInterest.element = nextInterest
        previousFirstIndex.element = snapshot.firstVisibleIndex
    }
}
