/*
 * Loads a single timeline presentation snapshot for one scope. It trims the inputs and returns
 * Pending when the scope kind, the scope id or every source kind is blank. Otherwise it reads the
 * first result of the recent-metadata query and returns Empty when there are no rows. Any rows are
 * passed to the repository's viewport builder with idle interest limited to the active source.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.first

internal suspend fun loadScopeSnapshotOnce(
    scopeKind: String,
    scopeId: String,
    sourceKinds: List<String>,
    repository: TimelinePresentationRepository,
    limit: Int,
    activeSource: TimelinePresentationSourceKey?,
): TimelinePresentationSnapshot {
    val normalizedScopeKind = scopeKind.trim()
    val normalizedScopeId = scopeId.trim()
    // Source kinds are trimmed, blanks are dropped and duplicates are removed, so [" a", "a", " "]
    // becomes ["a"].
    val normalizedSourceKinds = sourceKinds.map(String::trim).filter { it.isNotEmpty() }.distinct()
    if (
        normalizedScopeKind.isEmpty()
        || normalizedScopeId.isEmpty()
        || normalizedSourceKinds.isEmpty()
    ) {
        return TimelinePresentationSnapshot.Pending
    }

    val accessScope = SqlPresentationBitmapMemory.currentAccessScope()
    // Only the first value of the observed query is taken, which makes this a one-shot read. The
    // limit is clamped to the range 1 to 2000, so 0 becomes 1 and 5000 becomes 2000.
    val metadata = repository.database.timelinePresentationDao()
        .observeRecentMetadataForScope(
            scopeKind = normalizedScopeKind,
            scopeId = normalizedScopeId,
            sourceKinds = normalizedSourceKinds,
            limit = limit.coerceIn(1, 2_000),
            includeControlRows = true,
        )
        .first()
    if (metadata.isEmpty()) {
        return TimelinePresentationSnapshot.Empty
    }

    return repository.buildViewportSnapshot(
        TimelineMetadataEmission(
            presentations = metadata,
            samples = emptyList(),
            missing = emptyList(),
            interest = TimelinePresentationViewportInterest(
                visibleSources = listOfNotNull(activeSource),
                direction = TimelineViewportDirection.Idle,
                bitmapSurface = SqlPresentationBitmapSurface.Timeline,
            ),
            bitmapScope = accessScope,
        )
    )
}
