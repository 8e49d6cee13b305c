package com.alnemex.android.db

internal class ViewportSnapshotBuilder(
    private val repository: TimelinePresentationRepository,
) : suspend (TimelineMetadataEmission, ConflatedSingleFlightProgressGuard<TimelineMetadataEmission>) -> TimelinePresentationSnapshot {
    override suspend fun invoke(
        emission: TimelineMetadataEmission,
        progressGuard: ConflatedSingleFlightProgressGuard<TimelineMetadataEmission>,
    ): TimelinePresentationSnapshot =
        repository.buildViewportSnapshotIfUseful(
            emission = emission,
            includeOriginal = emission.interest.visibleSources.isNotEmpty(),
            progressGuard = progressGuard,
        )
}
