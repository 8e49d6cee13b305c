/*
 * Timeline viewport interest as a data class; every field is defaulted, so the no-argument
 * instance has no visible sources and Idle direction.
 */
package com.alnemex.android.db

data class TimelinePresentationViewportInterest(
    val visibleSources: List<TimelinePresentationSourceKey> = emptyList(),
    val direction: TimelineViewportDirection = TimelineViewportDirection.Idle,
    val requestedOwnerCount: Int? = null,
    val bitmapSurface: SqlPresentationBitmapSurface = SqlPresentationBitmapSurface.Timeline,
    val includeQuoteThumbnails: Boolean = true,
    val exclusiveForeground: Boolean = false,
)
