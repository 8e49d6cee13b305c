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
    collector: FlowCollector<List<TransportTimelineItemUiModel>>,
    fanoutScope: Any?,
  ) {
        // The fanout value must be a SqlPresentationBitmapCacheScope; anything else throws
        // ClassCastException.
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
        // The "archive" key and "all" token match asset_cache_scope and historyGenerationToken in
        // the emission below.
        val visibleInterest =
          TimelinePresentationViewportRegistry.observe(
            scopeKey = "archive",
            historyGenerationToken = "all",
          )
        // combine emits nothing until all three flows have emitted once, then emits again whenever
        // any of them changes. Each build runs under the repository's viewport build authority
        // with active passed through, and the seed is an empty list.
        collector.emitAll(
          combine(
              metadataRows,
              chainWaveforms,
              visibleInterest,
            ) { metadata, waveforms, interest ->
              TimelineMetadataEmission(
                metadata = metadata,
                waveforms = waveforms,
                canonicalAssets = emptyList(),
                visibleInterest = interest,
                bitmapScope = cacheScope,
                asset_cache_scope = "archive",
                historyGenerationToken = "all",
              )
            }
            .mapGuardedConflatedSingleFlightWithinAuthority(
              authorityOf = repository::viewportBuildAuthority,
              isOverlapping = ::overlappingTimelineViewportProgress,
            ) { emission, authority ->
              repository.buildTimelineItems(emission, authority, active)
            }
            .emitSqlPresentationScopeSeed { emptyList() },
        )
  }
}
