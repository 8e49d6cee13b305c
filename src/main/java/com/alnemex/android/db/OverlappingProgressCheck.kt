/*
 * Wraps overlappingTimelineViewportProgress as the function value passed as progressIsRelevant to
 * the guarded single-flight mapping.
 */
package com.alnemex.android.db

internal object OverlappingProgressCheck : (TimelineMetadataEmission, TimelineMetadataEmission) -> Boolean {
    override fun invoke(first: TimelineMetadataEmission, second: TimelineMetadataEmission): Boolean =
        overlappingTimelineViewportProgress(first, second)
}
