/*
 * Builds the live snapshot flow for one timeline scope and one bitmap cache scope. The retained
 * seed for the key is looked up first. Three DAO queries and the timeline and gallery viewport
 * registries are merged into a metadata emission, and the guarded single-flight builder turns each
 * emission into a snapshot. Each snapshot is then published with bitmap continuity against the
 * previous one. The shared Ref starts at the seed, so the first snapshot is compared with it.
 * Every published snapshot is finally written back to the retainer under the same key and scope.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlin.jvm.internal.Ref

internal class ObserveScopeFlatMapLatest(
    private val repository: TimelinePresentationRepository,
    private val retentionKey: TimelinePresentationScopeRetentionKey,
    private val normalizedScopeKind: String,
    private val normalizedScopeId: String,
    private val normalizedSourceKinds: List<String>,
    private val boundedLimit: Int,
    private val includeControlRows: Boolean
) : suspend (SqlPresentationBitmapCacheScope) -> Flow<TimelinePresentationSnapshot> {
    override suspend operator fun invoke(scope: SqlPresentationBitmapCacheScope): Flow<TimelinePresentationSnapshot> {
        // The seed may be null when nothing is retained for this key and scope.
        // RetainedSeedOrPending then falls back to Pending.
        val retainedSeed = repository.scopeSnapshotRetainer.seed(
            key = retentionKey,
            bitmapScope = scope
        )
        val lastPublishedSnapshotRef = Ref.ObjectRef<TimelinePresentationSnapshot?>()
        lastPublishedSnapshotRef.element = retainedSeed
        // combine waits until all five sources have emitted once. After that it re-runs
        // ScopeEmissionCombiner whenever any one of them changes.
        val snapshots = combine(
            repository.database.timelinePresentationDao().observeRecentMetadataForScope(
                normalizedScopeKind,
                normalizedScopeId,
                normalizedSourceKinds,
                boundedLimit,
                includeControlRows
            ),
            repository.database.timelinePresentationDao().observeVisibleWaveformsForScope(
                normalizedScopeKind,
                normalizedScopeId,
                normalizedSourceKinds,
                boundedLimit,
                includeControlRows
            ),
            repository.database.timelinePresentationDao().observeMissingProjectionRowsForScope(
                normalizedScopeKind,
                normalizedScopeId,
                normalizedSourceKinds,
                16
            ),
            TimelinePresentationViewportRegistry.observe(normalizedScopeKind, normalizedScopeId),
            TimelinePresentationGalleryViewportRegistry.observe(
                TimelinePresentationGalleryConsumer.timelineScope(normalizedScopeKind, normalizedScopeId)
            ),
            ScopeEmissionCombiner(scope, normalizedScopeKind, normalizedScopeId)
        ).mapGuardedConflatedSingleFlightWithinAuthority(
            ViewportBuildAuthorityFunction(repository),
            progressIsRelevant = OverlappingProgressCheck,
            transform = ViewportSnapshotBuilder(repository)
        )
        // Carries bitmap continuity forward from the last published snapshot, starting at the retained seed.
        val published = flow {
            snapshots.collect(SnapshotPublisher(this, lastPublishedSnapshotRef))
        }
        // The seed provider and the retention writer both use the retainedSeed, retentionKey and
        // scope captured here. This keeps reads and writes on the same retained entry.
        return published
            .emitSqlPresentationScopeSeed(RetainedSeedOrPending(retainedSeed))
            .failClosedTimelinePresentationReads()
            .onEach(SnapshotRetentionWriter(repository, retentionKey, scope))
    }
}
