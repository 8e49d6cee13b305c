/*
 * Turns each viewport snapshot of the group timeline into a presentation interest window and
 * publishes it to the shared viewport registry under the group scope. Two refs carry state between
 * emissions: the last first-visible index, used to infer scroll direction, and the last published
 * interest, which seeds the next window.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.TimelinePresentationViewportInterest
import com.alnemex.android.db.TimelinePresentationViewportRegistry
import com.alnemex.android.db.TimelinePresentationViewportSourceIndex
import com.alnemex.android.db.TimelineViewportDirection

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

private class ViewportCollector(
    private val previousGroupPresentationViewportFirstIndex: Ref.ObjectRef<Int?>,
    private val groupPresentationViewportSourceIndex: TimelinePresentationViewportSourceIndex,
    private val publishedInterest: Ref.ObjectRef<TimelinePresentationViewportInterest?>,
    private val group: GroupConversationEntity,
) : FlowCollector<ChatPresentationViewportSnapshot> {
    override suspend fun emit(value: ChatPresentationViewportSnapshot) {
        val firstVisibleIndex = value.firstVisibleIndex
        val previousFirstVisibleIndex = previousGroupPresentationViewportFirstIndex.element
        // Direction comes from comparing first visible indices: 12 after 15 is TowardOlder, 15
        // after 12 is TowardNewer; equal values or a missing index on either side mean Idle.
        val direction =
            if (firstVisibleIndex == null || previousFirstVisibleIndex == null) {
                TimelineViewportDirection.Idle
            } else if (firstVisibleIndex < previousFirstVisibleIndex) {
                TimelineViewportDirection.TowardOlder
            } else if (firstVisibleIndex > previousFirstVisibleIndex) {
                TimelineViewportDirection.TowardNewer
            } else {
                TimelineViewportDirection.Idle
            }
        // The request profile depends on how many sources are visible and whether a scroll is
        // under way, and sets the owner count and bitmap surface for the window.
        val policy =
            ChatPresentationViewportPolicy.requestProfile(
                visibleSourceCount = value.visibleSources.size,
                isScrollInProgress = value.isScrollInProgress,
            )
        val nextInterest =
            groupPresentationViewportSourceIndex.window(
                previous = publishedInterest.element,
                visibleSources = value.visibleSources,
                direction = direction,
                requestedOwnerCount = policy.requestedOwnerCount,
                bitmapSurface = policy.bitmapSurface,
            )
        // The widened window goes out as visibleSources, while the snapshot's own visible sources
        // are sent as the required set.
        TimelinePresentationViewportRegistry.publish(
            scopeKind = "group",
            scopeId = group.groupId,
            visibleSources = nextInterest.visibleSources,
            requiredVisibleSources = value.visibleSources,
            direction = nextInterest.direction,
            requestedOwnerCount = nextInterest.requestedOwnerCount,
            bitmapSurface = nextInterest.bitmapSurface,
        )
        // Both refs are updated only after publishing, so the next emission compares against and
        // extends from what was actually sent.
        publishedInterest.element = nextInterest
        previousGroupPresentationViewportFirstIndex.element = firstVisibleIndex
    }
}
