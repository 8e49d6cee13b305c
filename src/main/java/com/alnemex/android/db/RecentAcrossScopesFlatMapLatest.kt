/*
 * Builds the recent-timeline snapshot stream across the given source kinds for one cache scope.
 * Recent metadata rows, visible waveforms and the archive viewport's interest are combined into a
 * TimelineMetadataEmission. mapGuardedConflatedSingleFlightWithinAuthority, using the repository's
 * viewport build authority, turns that emission into snapshots through RecentAcrossScopesSnapshot.
 * The result goes through emitSqlPresentationScopeSeed with Pending as the seed.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal class RecentAcrossScopesFlatMapLatest(
  private val repository: TimelinePresentationRepository,
  private val normalizedSourceKinds: List<String>,
  private val boundedLimit: Int,
  private val includeControlRows: Boolean,
  private val active: Boolean,
) {
  suspend operator fun invoke(
    collector: FlowCollector<TimelinePresentationSnapshot>,
    fanoutScope: Any?,
  ) {
        // This cast is unchecked, so any other type fails with ClassCastException.
        val cacheScope =
          fanoutScope as SqlPresentationBitmapCacheScope
        val metadataRows =
          repository.database.timelinePresentationDao()
            .observeRecentMetadata(
              normalizedSourceKinds,
              boundedLimit,
              includeControlRows,
            )
        val chainWaveforms =
          repository.database.timelinePresentationDao()
            .observeRecentVisibleWaveforms(
              normalizedSourceKinds,
              boundedLimit,
              includeControlRows,
            )
        val visibleInterest =
          TimelinePresentationViewportRegistry.observe(
            scopeKind = timelineArchiveViewportScopeKind,
            scopeId = timelineArchiveViewportScopeId,
          )
        // combine emits only after each of the three flows has produced a value, and then again
        // whenever any one of them changes.
        collector.emitAll(
          combine(
              metadataRows,
              chainWaveforms,
              visibleInterest,
            ) { metadata, waveforms, interest ->
              TimelineMetadataEmission(
                presentations = metadata,
                samples = waveforms,
                missing = emptyList(),
                interest = interest,
                bitmapScope = cacheScope,
                timelineViewportScopeKind = timelineArchiveViewportScopeKind,
                timelineViewportScopeId = timelineArchiveViewportScopeId,
              )
            }
            .mapGuardedConflatedSingleFlightWithinAuthority(
              authorityOf = repository::viewportBuildAuthority,
              progressIsRelevant = ::overlappingTimelineViewportProgress,
              transform = RecentAcrossScopesSnapshot(repository, active),
            )
            .emitSqlPresentationScopeSeed { TimelinePresentationSnapshot.Pending },
        )
  }
}
