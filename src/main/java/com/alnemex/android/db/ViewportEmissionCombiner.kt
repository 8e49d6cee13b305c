/*
 * Merges DAO render rows with the current viewport interest into a TimelineMetadataEmission.
 * Samples and missing are left empty, and the bitmap cache scope given at construction is
 * attached.
 */
package com.alnemex.android.db

internal class ViewportEmissionCombiner(
    private val bitmapScope: com.alnemex.android.db.SqlPresentationBitmapCacheScope,
) : suspend (List<TimelinePresentationRenderRow>, TimelinePresentationViewportInterest) -> TimelineMetadataEmission {
    override suspend fun invoke(
        rows: List<TimelinePresentationRenderRow>,
        interest: TimelinePresentationViewportInterest,
    ): TimelineMetadataEmission = TimelineMetadataEmission(
        presentations = rows,
        samples = emptyList(),
        missing = emptyList(),
        interest = interest,
        bitmapScope = bitmapScope,
    )
}
