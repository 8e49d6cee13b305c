/*
 * Builds the snapshot stream for one media-archive scope. DAO metadata rows and the gallery
 * viewport interest for that scope are combined into metadata emissions. Those emissions are
 * turned into snapshots by a guarded, conflated single-flight step keyed by a build authority. The
 * results pass through SnapshotPreservingFlow, and the outer flow is then given
 * PendingSnapshotProvider through emitSqlPresentationScopeSeed. The bitmap cache scope given to
 * invoke is attached to every emission.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlin.jvm.internal.Ref

internal class ObserveCompleteMediaArchiveScopeFlatMapLatest(
    private val repository: TimelinePresentationRepository,
    private val normalizedScopeKind: String,
    private val normalizedScopeId: String,
    private val normalizedSourceKinds: List<String>,
) : suspend (FlowCollector<TimelinePresentationSnapshot>, com.alnemex.android.db.SqlPresentationBitmapCacheScope) -> Unit {
    override suspend fun invoke(flowCollector: FlowCollector<TimelinePresentationSnapshot>, scope: com.alnemex.android.db.SqlPresentationBitmapCacheScope) {
        // This holds the last snapshot sent downstream. It is created anew on each invoke, so it
        // starts with a null element and keeps continuity only within that one collection.
        val lastPublishedSnapshot = Ref.ObjectRef<TimelinePresentationSnapshot>()

        // combine waits until both sources have emitted once, then emits again whenever either one
        // changes, pairing the latest rows with the latest interest.
        flowCollector.emitAll(
                SnapshotPreservingFlow(
                    combine(
                        repository.database.timelinePresentationDao()
                            .observeCompleteMediaArchiveMetadataForScope(
                                scopeKind = normalizedScopeKind,
                                scopeId = normalizedScopeId,
                                sourceKinds = normalizedSourceKinds,
                            ),
                        TimelinePresentationGalleryViewportRegistry.observe(
                            TimelinePresentationGalleryConsumer.mediaArchiveScope(
                                scopeKind = normalizedScopeKind,
                                scopeId = normalizedScopeId,
                            ),
                        ),
                        ViewportEmissionCombiner(scope),
                    ).mapGuardedConflatedSingleFlightWithinAuthority(
                        authorityOf = ViewportBuildAuthorityFunction(repository),
                        progressIsRelevant = OverlappingViewportProgressFunction,
                        transform = ViewportSnapshotBuilder(repository),
                    ),
                    lastPublishedSnapshot,
                ).emitSqlPresentationScopeSeed(PendingSnapshotProvider),
        )
    }
}
