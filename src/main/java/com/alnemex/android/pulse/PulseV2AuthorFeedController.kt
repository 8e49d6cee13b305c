/*
 * Drives one author's Pulse feed for the UI and exposes it as a StateFlow. Refresh and paging mark
 * the feed busy, call the repository, and then replace the state on success or clear the busy flag
 * on error or cancellation. Follow, mute, pin, hide and report edits are saved to the curation
 * store and reapplied to the feed already shown.
 */
package com.alnemex.android.pulse

import com.alnemex.android.i18n.localizedUiError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PulseV2AuthorFeedController(
    private val repository: PulseV2Repository,
    private val request: PulseV2FeedRequest,
    private val author: PulseV2Author,
    private val curationStore: PulseV2LocalCurationStore = PulseV2InMemoryLocalCurationStore(),
) {
    /**
     * Starts from the author's empty feed so collectors have a value before any load.
     */
    private val mutableUiState = MutableStateFlow(
        PulseV2AuthorFeedUiState(PulseV2AuthorFeedState.empty(author)),
    )
    val uiState: StateFlow<PulseV2AuthorFeedUiState> = mutableUiState.asStateFlow()

    suspend fun refreshAuthorFeed() {
        // Only the feed part changes here, so earlier error text stays until the refresh ends.
        mutableUiState.value = mutableUiState.value.copy(
            authorFeedState = PulseV2AuthorFeedState.refreshing(mutableUiState.value.authorFeedState),
        )
        try {
            val loaded = repository.refreshAuthorFeed(author, request)
            // Applies the stored local curation to the fresh result before it is shown.
            val feed = loaded.applying(curationStore.load())
            mutableUiState.value = PulseV2AuthorFeedUiState(authorFeedState = feed)
        } catch (cancelled: CancellationException) {
            mutableUiState.value = mutableUiState.value.copy(
                authorFeedState = mutableUiState.value.authorFeedState.copy(isRefreshing = false),
            )
            throw cancelled
        } catch (exception: Exception) {
            mutableUiState.value = mutableUiState.value.copy(
                authorFeedState = mutableUiState.value.authorFeedState.copy(isRefreshing = false),
                errorText = exception.localizedUiError("Pulse Autor konnte nicht geladen werden."),
            )
        }
    }

    suspend fun loadMoreAuthorFeed() {
        val current = mutableUiState.value.authorFeedState
        // Returns early when no further page exists or another load is running, so a second page
        // request is not started on top of one in flight.
        if (!current.canLoadMore || current.isRefreshing || current.isLoadingMore) return

        mutableUiState.value = mutableUiState.value.copy(
            authorFeedState = PulseV2AuthorFeedState.loadingMore(current),
        )
        try {
            // currentState is read after loadingMore was set, so the repository receives that busy
            // state.
            val loaded = repository.loadMoreAuthorFeed(
                author = author,
                request = request,
                currentState = mutableUiState.value.authorFeedState,
                curationState = curationStore.load(),
            )
            // A null page means the author's feed has been fully loaded.
            if (loaded == null) {
                // Setting canLoadMore to false makes later loadMoreAuthorFeed calls return at the
                // guard.
                mutableUiState.value = mutableUiState.value.copy(
                    authorFeedState = mutableUiState.value.authorFeedState.copy(
                        isLoadingMore = false,
                        statusTextSource = "Alle Pulse geladen.",
                        canLoadMore = false,
                    ),
                )
            } else {
                // Curation was handed to the repository here instead of applied afterwards.
                // Replacing the whole UI state clears any error text.
                mutableUiState.value = PulseV2AuthorFeedUiState(authorFeedState = loaded)
            }
        } catch (cancelled: CancellationException) {
            mutableUiState.value = mutableUiState.value.copy(
                authorFeedState = mutableUiState.value.authorFeedState.copy(isLoadingMore = false),
            )
            throw cancelled
        } catch (exception: Exception) {
            mutableUiState.value = mutableUiState.value.copy(
                authorFeedState = mutableUiState.value.authorFeedState.copy(isLoadingMore = false),
                errorText = exception.localizedUiError("Weitere Pulse Posts konnten nicht geladen werden."),
            )
        }
    }

    suspend fun toggleFollow() = updateCuration { curation ->
        curation.togglingFollow(author)
    }

    suspend fun toggleMute() = updateCuration { curation ->
        curation.togglingMute(author)
    }

    suspend fun togglePin(post: PulseV2Post) = updateCuration { curation ->
        curation.togglingPin(post)
    }

    suspend fun hide(post: PulseV2Post) = updateCuration { curation ->
        curation.hiding(post)
    }

    /**
     * Records the report and hides the post in the same saved update.
     */
    suspend fun report(post: PulseV2Post) = updateCuration { curation ->
        curation.reporting(post).hiding(post)
    }

    /**
     * Loads, transforms and saves the curation, then reapplies it to the feed already shown
     * without refetching.
     */
    private suspend fun updateCuration(
        transform: (PulseV2LocalCurationState) -> PulseV2LocalCurationState,
    ) {
        val updated = transform(curationStore.load())
        // Saving comes before the UI update, so if the save throws, the displayed state stays as
        // it was.
        curationStore.save(updated)
        mutableUiState.value = mutableUiState.value.copy(
            authorFeedState = mutableUiState.value.authorFeedState.applying(updated),
        )
    }
}
