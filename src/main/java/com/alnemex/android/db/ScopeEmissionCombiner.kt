/*
 * Turns the latest rows, waveform samples, missing-projection rows and both viewport interests
 * into one TimelineMetadataEmission, tagged with the bitmap scope it was built under.
 */
package com.alnemex.android.db

internal class ScopeEmissionCombiner(
    private val bitmapScope: SqlPresentationBitmapCacheScope,
    private val normalizedScopeKind: String?,
    private val normalizedScopeId: String?
) : suspend (
    List<TimelinePresentationRenderRow>,
    List<TimelineWaveformSampleEntity>,
    List<TimelineMissingProjectionRow>,
    TimelinePresentationViewportInterest,
    TimelinePresentationViewportInterest
) -> TimelineMetadataEmission {
    override suspend fun invoke(
        rows: List<TimelinePresentationRenderRow>,
        waveforms: List<TimelineWaveformSampleEntity>,
        missing: List<TimelineMissingProjectionRow>,
        viewportInterest: TimelinePresentationViewportInterest,
        galleryInterest: TimelinePresentationViewportInterest
    ): TimelineMetadataEmission {
        // Picks one interest from the timeline and gallery viewports, and the emission carries
        // only that one.
        val effectiveInterest = foregroundTimelineViewportInterest(viewportInterest, galleryInterest)

        return TimelineMetadataEmission(
            presentations = rows,
            samples = waveforms,
            missing = missing,
            interest = effectiveInterest,
            bitmapScope = bitmapScope,
            timelineViewportScopeKind = normalizedScopeKind.takeIf { effectiveInterest === viewportInterest },
            timelineViewportScopeId = normalizedScopeId.takeIf { effectiveInterest === viewportInterest }
        )
    }
}
