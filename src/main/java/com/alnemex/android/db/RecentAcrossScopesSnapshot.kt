package com.alnemex.android.db

/**
 * Builds the snapshot for a metadata emission; the flag is set only while active and with visible sources.
 */
internal class RecentAcrossScopesSnapshot(
    private val repository: TimelinePresentationRepository,
    private val active: Boolean
) : suspend (TimelineMetadataEmission, ConflatedSingleFlightProgressGuard<TimelineMetadataEmission>) -> TimelinePresentationSnapshot? {
    /**
     * Bitmaps are requested only while active and the viewport reports at least one visible
     * source. Otherwise the snapshot is built without bitmaps.
     */
    override suspend fun invoke(
        emission: TimelineMetadataEmission,
        guard: ConflatedSingleFlightProgressGuard<TimelineMetadataEmission>
    ): TimelinePresentationSnapshot? = repository.buildViewportSnapshotIfUseful(
        emission = emission,
        includeCompactBlobs = active && emission.interest.visibleSources.isNotEmpty(),
        guard = guard
    )
}
