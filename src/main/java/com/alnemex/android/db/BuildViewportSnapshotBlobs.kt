/*
 * Loads compact asset blobs for the visible viewport. It reads blob metadata for the owners, keeps
 * rows matching the emission's presentations and quote-thumbnail setting, orders selection by
 * visible owner priority, then fetches blobs by binding row id.
 */
package com.alnemex.android.db

internal suspend fun buildViewportSnapshotBlobs(
    isUseful: () -> Boolean,
    repository: TimelinePresentationRepository,
    ownerIds: List<String>,
    emission: TimelineMetadataEmission,
    visibleOwnerIdsInPriorityOrder: List<String>
): List<TimelineCompactAssetBlobRow>? {
    if (!isUseful()) return null
    val dao = repository.database.presentationAssetDao()
    val metadata = dao.timelineCompactBlobMetadataForOwners(ownerIds)
    val metadataMatched = filterTimelineCompactBlobMetadataRowsForEmission(
        metadata,
        emission.presentations,
        emission.interest.includeQuoteThumbnails
    )
    // A second usefulness check after the metadata work returns null before selection; an empty
    // selection returns an empty list, not null.
    if (!isUseful()) return null
    val selected = selectTimelineCompactBlobMetadataForMaterialization(
        metadataMatched,
        visibleOwnerIdsInPriorityOrder
    )
    return if (selected.isEmpty()) emptyList()
    else dao.timelineCompactBlobsForBindingRows(selected.map { it.bindingRowId })
}
