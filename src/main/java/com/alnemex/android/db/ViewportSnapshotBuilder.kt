/*
 * Transform step for the single-flight mapping. It hands each emission and its progress guard to
 * repository.buildViewportSnapshotIfUseful and returns that call's nullable result as is.
 */
package com.alnemex.android.db

internal class ViewportSnapshotBuilder(
    private val repository: TimelinePresentationRepository
) : suspend (TimelineMetadataEmission, ConflatedSingleFlightProgressGuard<TimelineMetadataEmission>) -> TimelinePresentationSnapshot? {
    override suspend fun invoke(
        emission: TimelineMetadataEmission,
        guard: ConflatedSingleFlightProgressGuard<TimelineMetadataEmission>
    ): TimelinePresentationSnapshot? =
        repository.buildViewportSnapshotIfUseful(emission, guard = guard)
}
