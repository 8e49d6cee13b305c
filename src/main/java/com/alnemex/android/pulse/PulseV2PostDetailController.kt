/*
 * Holds the detail screen state for one post in a StateFlow. The state comes from the repository's
 * cached or refreshed detail, with the local curation state (pins, hides, reports) applied on top.
 * loadCachedPost replaces the whole state. refreshPost first marks the current detail as
 * refreshing, then either replaces it or keeps it and adds an error. Curation actions load the
 * store, transform the curation, save it, and reapply it to the current detail without calling the
 * repository.
 */
package com.alnemex.android.pulse

import com.alnemex.android.i18n.localizedUiError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PulseV2PostDetailController(
    private val repository: PulseV2Repository,
    private val request: PulseV2FeedRequest,
    private val postId: String,
    private val curationStore: PulseV2LocalCurationStore = PulseV2InMemoryLocalCurationStore(),
) {
    private val mutableUiState = MutableStateFlow(
        PulseV2PostDetailUiState(
            detailState = PulseV2PostDetailState.empty(postId = postId),
        ),
    )
    val uiState: StateFlow<PulseV2PostDetailUiState> = mutableUiState.asStateFlow()

    suspend fun loadCachedPost() {
        mutableUiState.value = PulseV2PostDetailUiState(
            detailState = repository
                .loadCachedPostDetail(postId = postId, request = request)
                .applying(curationStore.load()),
        )
    }

    suspend fun refreshPost() {
        mutableUiState.value = mutableUiState.value.copy(
            detailState = PulseV2PostDetailState.refreshing(mutableUiState.value.detailState),
        )
        try {
            // The new UiState is built with only detailState, so errorText takes its default
            // instead of keeping an error from an earlier failed refresh.
            mutableUiState.value = PulseV2PostDetailUiState(
                detailState = repository
                    .refreshPostDetail(postId = postId, request = request)
                    .applying(curationStore.load()),
            )
        } catch (error: CancellationException) {
            // Rethrowing keeps coroutine cancellation working; otherwise the Exception branch
            // below would catch it and show a load error.
            throw error
        } catch (error: Exception) {
            // Keep the current detail, stop the refresh indicator and surface the error.
            mutableUiState.value = mutableUiState.value.copy(
                detailState = mutableUiState.value.detailState.copy(isRefreshing = false),
                errorText = localizedUiError(error, "Pulse Post konnte nicht geladen werden."),
            )
        }
    }

    suspend fun togglePin(post: PulseV2Post) {
        updateCuration { it.togglingPin(post) }
    }

    suspend fun hide(post: PulseV2Post) {
        updateCuration { it.hiding(post) }
    }

    suspend fun report(post: PulseV2Post) {
        // Reporting also hides the post, and both changes go out in a single save.
        updateCuration { it.reporting(post).hiding(post) }
    }

    private suspend fun updateCuration(transform: (PulseV2LocalCurationState) -> PulseV2LocalCurationState) {
        // The store is read on each action and saved before the UI updates, so the shown detail
        // matches what was persisted.
        val nextCuration = transform(curationStore.load())
        curationStore.save(nextCuration)
        mutableUiState.value = mutableUiState.value.copy(
            detailState = mutableUiState.value.detailState.applying(nextCuration),
        )
    }
}
