/*
 * Keeps one observable feed UI state and rewrites it as the repository and the local curation
 * store return data. The cached load, the refresh and the paging call each ask the repository,
 * rebuild the view state from the snapshot plus the stored curation state, and publish it. Refresh
 * and paging first set a busy flag and clear it on failure or cancellation. Curation actions
 * change the stored state and fold it into the current feed without asking the repository.
 */
package com.alnemex.android.pulse

import com.alnemex.android.i18n.localizedUiError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PulseV2FeedController(
  private val repository: PulseV2Repository,
  private val request: PulseV2FeedRequest,
  private val curationStore: PulseV2LocalCurationStore = PulseV2InMemoryLocalCurationStore(),
) {
  /**
   * Starts with the empty state for the request's scope, so collectors see a value before any
   * load.
   */
  private val mutableUiState = MutableStateFlow(PulseV2FeedUiState(PulseV2FeedViewState.empty(request.scope)))
  val uiState: StateFlow<PulseV2FeedUiState> = mutableUiState.asStateFlow()

  suspend fun loadCachedFeed() {
    // A null result means there is no cached feed, and the state is left untouched.
    val result = repository.loadCachedFeed(request) ?: return
    val state = PulseV2FeedViewState.fromCache(
      snapshot = result.snapshot,
      scope = request.scope,
      curationState = curationStore.load(),
    )
    // Building a fresh PulseV2FeedUiState drops any earlier errorText.
    mutableUiState.value = PulseV2FeedUiState(feedState = state)
  }

  suspend fun refreshFeed() {
    val current = mutableUiState.value.feedState
    // Only one refresh or page load runs at a time; a call made while either is busy returns at
    // once without touching state.
    if (current.isRefreshing || current.isLoadingMore) return

    // The busy state is published before the suspending call so observers can show progress during
    // it.
    mutableUiState.value = mutableUiState.value.copy(feedState = PulseV2FeedViewState.refreshing(current))
    try {
      val result = repository.refreshFeed(request)
      // All four remote sources build a remote view state; only Cache builds a cached one.
      val state = when (result.source) {
        PulseV2RefreshResult.Source.RemoteFull,
        PulseV2RefreshResult.Source.RemoteDelta,
        PulseV2RefreshResult.Source.RemoteAppend,
        PulseV2RefreshResult.Source.RemoteWrite,
        -> PulseV2FeedViewState.fromRemote(
          snapshot = result.snapshot,
          scope = request.scope,
          curationState = curationStore.load(),
        )
        PulseV2RefreshResult.Source.Cache -> PulseV2FeedViewState.fromCache(
          snapshot = result.snapshot,
          scope = request.scope,
          curationState = curationStore.load(),
        )
      }
      mutableUiState.value = PulseV2FeedUiState(feedState = state)
    } catch (cancelled: CancellationException) {
      mutableUiState.value = mutableUiState.value.copy(
        feedState = mutableUiState.value.feedState.copy(isRefreshing = false),
      )
      throw cancelled
    } catch (error: Exception) {
      // Re-reads the current value instead of using current, so the previous feed stays visible
      // with the error text set.
      mutableUiState.value = mutableUiState.value.copy(
        feedState = mutableUiState.value.feedState.copy(isRefreshing = false),
        errorText = error.localizedUiError("Pulse Feed konnte nicht geladen werden."),
      )
    }
  }

  suspend fun loadMoreFeed() {
    val current = mutableUiState.value.feedState
    // Paging also needs canLoadMore, which a null page result turns off for good.
    if (!current.canLoadMore || current.isRefreshing || current.isLoadingMore) return

    mutableUiState.value = mutableUiState.value.copy(feedState = PulseV2FeedViewState.loadingMore(current))
    try {
      val result = repository.loadMoreFeed(request)
      // Null means there is no further page: the feed stays, loading stops and canLoadMore becomes
      // false, so later calls return at the guard above.
      if (result == null) {
        mutableUiState.value = mutableUiState.value.copy(
          feedState = mutableUiState.value.feedState.copy(
            isLoadingMore = false,
            canLoadMore = false,
            statusTextSource = "Alle Pulse geladen.",
          ),
        )
        return
      }
      val state = PulseV2FeedViewState.fromRemote(
        snapshot = result.snapshot,
        scope = request.scope,
        curationState = curationStore.load(),
      )
      mutableUiState.value = PulseV2FeedUiState(feedState = state)
    } catch (cancelled: CancellationException) {
      mutableUiState.value = mutableUiState.value.copy(
        feedState = mutableUiState.value.feedState.copy(isLoadingMore = false),
      )
      throw cancelled
    } catch (error: Exception) {
      mutableUiState.value = mutableUiState.value.copy(
        feedState = mutableUiState.value.feedState.copy(isLoadingMore = false),
        errorText = error.localizedUiError("Weitere Pulse Posts konnten nicht geladen werden."),
      )
    }
  }

  suspend fun toggleFollow(author: PulseV2Author) {
    updateCuration { state -> state.togglingFollow(author) }
  }

  suspend fun toggleMute(author: PulseV2Author) {
    updateCuration { state -> state.togglingMute(author) }
  }

  suspend fun togglePin(post: PulseV2Post) {
    updateCuration { state -> state.togglingPin(post) }
  }

  suspend fun hide(post: PulseV2Post) {
    updateCuration { state -> state.hiding(post) }
  }

  suspend fun report(post: PulseV2Post) {
    // Reporting also hides the post, so one action both records the report and removes the post
    // from view.
    updateCuration { state -> state.reporting(post).hiding(post) }
  }

  private suspend fun updateCuration(
    transform: (PulseV2LocalCurationState) -> PulseV2LocalCurationState,
  ) {
    // The state is saved before it is published, so if save throws, the UI keeps the old curation.
    val next = transform(curationStore.load())
    curationStore.save(next)
    mutableUiState.value = mutableUiState.value.copy(
      feedState = mutableUiState.value.feedState.applying(next),
    )
  }
}
