/*
 * Streams snapshots of the complete media archive across scopes. Archive metadata is combined with
 * gallery viewport interest from two consumers, one for "current-chat" and one for "all-chats".
 * Each combined emission is built into a snapshot by a conflated single-flight step guarded by the
 * repository's viewport build authority. Bitmap continuity is then carried from each published
 * snapshot to the next, and Pending is supplied as the scope seed.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlin.jvm.internal.Ref

internal suspend fun FlowCollector<TimelinePresentationSnapshot>.collectMediaArchiveAcrossScopes(
    scope: SqlPresentationBitmapCacheScope,
    repository: TimelinePresentationRepository,
    normalizedSourceKinds: List<String>,
) {
    // Holds the last snapshot produced by the map step. It starts as null, so the first continuity
    // check has no previous snapshot.
    val previousSnapshot = Ref.ObjectRef<TimelinePresentationSnapshot>()
    // A new emission is built whenever either the metadata or the interest changes. The second
    // argument passed to buildViewportSnapshotIfUseful is true only when the interest has at least
    // one visible source.
    emitAll(
            combine(
                repository.database.timelinePresentationDao()
                    .observeCompleteMediaArchiveMetadata(normalizedSourceKinds),
                TimelinePresentationGalleryViewportRegistry.observe(
                    consumers = setOf(
                        TimelinePresentationGalleryConsumer.mediaArchiveAcross(
                            sourceKinds = normalizedSourceKinds,
                            selectedGalleryScope = "current-chat",
                        ),
                        TimelinePresentationGalleryConsumer.mediaArchiveAcross(
                            sourceKinds = normalizedSourceKinds,
                            selectedGalleryScope = "all-chats",
                        ),
                    ),
                ),
            ) { metadata, interest ->
                TimelineMetadataEmission(
                    presentations = metadata,
                    samples = emptyList(),
                    missing = emptyList(),
                    interest = interest,
                    bitmapScope = scope,
                )
            }.mapGuardedConflatedSingleFlightWithinAuthority(
                authorityOf = repository::viewportBuildAuthority,
                progressIsRelevant = ::overlappingTimelineViewportProgress,
            ) { emission, guard ->
                repository.buildViewportSnapshotIfUseful(
                    emission,
                    emission.interest.visibleSources.isNotEmpty(),
                    guard,
                )
            }.map { snapshot ->
                // Carry bitmap continuity over from the last published snapshot.
                val continuousSnapshot = preserveExactTimelineBitmapContinuity(
                    previous = previousSnapshot.element,
                    current = snapshot,
                )
                // The continuity-adjusted snapshot is stored instead of the raw one, so the next
                // comparison uses exactly what was sent downstream.
                previousSnapshot.element = continuousSnapshot
                continuousSnapshot
            }.emitSqlPresentationScopeSeed { TimelinePresentationSnapshot.Pending },
    )
}
