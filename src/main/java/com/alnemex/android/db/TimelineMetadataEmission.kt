/*
 * Bundles presentation rows, waveform samples, missing rows, viewport interest and a bitmap cache
 * scope; viewport scope kind and id default to null.
 */
package com.alnemex.android.db

internal data class TimelineMetadataEmission(
    val presentations: List<TimelinePresentationRenderRow>,
    val samples: List<TimelineWaveformSampleEntity>,
    val missing: List<TimelineMissingProjectionRow>,
    val interest: TimelinePresentationViewportInterest,
    val bitmapScope: SqlPresentationBitmapCacheScope,
    val timelineViewportScopeKind: String? = null,
    val timelineViewportScopeId: String? = null,
) {
    /**
     * Computed once per construction from four fields, and therefore also rebuilt by copy(). Being
     * a body property, it is left out of equals, hashCode and toString.
     */
    val metadataAuthority: TimelinePresentationMetadataAuthority =
        TimelinePresentationMetadataAuthority(presentations, samples, missing, bitmapScope)
}
