/*
 * Adapts overlappingTimelineViewportProgress as the progressIsRelevant check, comparing the latest
 * emission with the one already built.
 */
package com.alnemex.android.db

internal object OverlappingViewportProgressFunction :
    Function2<TimelineMetadataEmission, TimelineMetadataEmission, Boolean> {
    override fun invoke(latest: TimelineMetadataEmission, built: TimelineMetadataEmission): Boolean =
        overlappingTimelineViewportProgress(latest, built)
}
