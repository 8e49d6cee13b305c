/*
 * Maps a deduplicated source list to positions and, from the sources currently visible, builds a
 * window of neighbouring sources to keep presented. window drops visible sources the index does
 * not know, orders the rest by position, and widens that range outward, preferring the end chosen
 * by direction, until it reaches the owner count. A previous interest is returned as is when it
 * already covers the visible sources with the same surface, count and compatible direction, so
 * callers can detect unchanged work by identity.
 */
package com.alnemex.android.db

internal class TimelinePresentationViewportSourceIndex private constructor(
    private val orderedSources: List<TimelinePresentationSourceKey>,
    private val indexBySource: Map<TimelinePresentationSourceKey, Int>,
) {
    fun window(
        previous: TimelinePresentationViewportInterest?,
        visibleSources: Collection<TimelinePresentationSourceKey>,
        direction: TimelineViewportDirection,
        requestedOwnerCount: Int,
        bitmapSurface: SqlPresentationBitmapSurface,
    ): TimelinePresentationViewportInterest {
        // Caller order is ignored; only index order counts, and at most the first 16 known sources
        // are kept.
        val orderedVisible = visibleSources.asSequence()
            .distinct()
            .mapNotNull { source -> indexBySource[source]?.let { index -> index to source } }
            .sortedBy { (index, _) -> index }
            .map { (_, source) -> source }
            .take(16)
            .toList()
        if (orderedVisible.isEmpty()) {
            return TimelinePresentationViewportInterest(bitmapSurface = bitmapSurface)
        }
        // At least the visible count and at most 16: requested 3 with 5 visible gives 5.
        val ownerCount = maxOf(requestedOwnerCount, orderedVisible.size)
            .coerceIn(1, 16)
        if (
            previous != null &&
            previous.bitmapSurface == bitmapSurface &&
            previous.requestedOwnerCount == ownerCount &&
            previous.visibleSources.containsAll(orderedVisible) &&
            (direction == TimelineViewportDirection.Idle || previous.direction == direction)
        ) {
            return previous
        }
        val visibleIndexes = orderedVisible.mapNotNull(indexBySource::get).toMutableSet()
        var lowerCandidate = (visibleIndexes.minOrNull() ?: 0) - 1
        var upperCandidate = visibleIndexes.maxOrNull()?.plus(1) ?: orderedSources.size
        // With takeNewer set the window grows at the low end, otherwise at the high end; an
        // exhausted end falls through to the other, and the loop stops once both are exhausted.
        var takeNewer = direction != TimelineViewportDirection.TowardNewer
        // Widen the window around the visible sources until it holds ownerCount entries.
        while (visibleIndexes.size < ownerCount) {
            when {
                takeNewer && lowerCandidate >= 0 -> visibleIndexes += lowerCandidate--
                !takeNewer && upperCandidate < orderedSources.size -> visibleIndexes += upperCandidate++
                lowerCandidate >= 0 -> visibleIndexes += lowerCandidate--
                upperCandidate < orderedSources.size -> visibleIndexes += upperCandidate++
                else -> break
            }
            // Idle alternates ends each step: visible index 5 with owner count 4 in ten sources
            // adds 4, then 6, then 3.
            takeNewer = when (direction) {
                TimelineViewportDirection.TowardOlder -> true
                TimelineViewportDirection.TowardNewer -> false
                TimelineViewportDirection.Idle -> !takeNewer
            }
        }
        return TimelinePresentationViewportInterest(
            visibleSources = visibleIndexes.sorted().map(orderedSources::get),
            direction = direction,
            requestedOwnerCount = ownerCount,
            bitmapSurface = bitmapSurface,
        )
    }

    companion object {
        fun from(
            sources: Collection<TimelinePresentationSourceKey>,
        ): TimelinePresentationViewportSourceIndex {
            val orderedSources = sources.distinct()
            return TimelinePresentationViewportSourceIndex(
                orderedSources = orderedSources,
                indexBySource = orderedSources.mapIndexed { index, source -> source to index }.toMap(),
            )
        }
    }
}
