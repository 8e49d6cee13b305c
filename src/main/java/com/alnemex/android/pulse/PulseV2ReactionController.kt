/*
 * Keeps one post's reaction state in a StateFlow and applies toggles and clears locally first.
 * Only when both a repository and a request were supplied does it build a PulseV2ReactionMutation
 * from the updated state and submit it. The outcome comes back as a Boolean, and the local state
 * is not rolled back.
 */
package com.alnemex.android.pulse

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PulseV2ReactionController(
  state: PulseV2ReactionState,
  private val repository: PulseV2Repository? = null,
  private val request: PulseV2FeedRequest? = null,
) {
  private val mutableUiState = MutableStateFlow(PulseV2ReactionUiState(reactionState = state))
  val uiState: StateFlow<PulseV2ReactionUiState> = mutableUiState.asStateFlow()

  fun toggleReaction(emoji: String) {
    mutableUiState.value = mutableUiState.value.copy(
      reactionState = mutableUiState.value.reactionState.toggling(emoji),
    )
  }

  suspend fun toggleAndSubmitReaction(emoji: String): Boolean {
    toggleReaction(emoji)
    val repository = repository ?: return false
    val request = request ?: return false
    // isSelected reads the state after the toggle, so it tells whether this emoji ended up
    // selected, compared against the trimmed emoji.
    val mutation = PulseV2ReactionMutation(
      postId = mutableUiState.value.reactionState.postId,
      emoji = emoji,
      isSelected = mutableUiState.value.reactionState.selectedEmoji == emoji.trim(),
    )
    // Any failure other than cancellation returns false, and the local toggle stays in place.
    return try {
      repository.submitReaction(request, mutation)
      true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      false
    }
  }

  fun clearSelection() {
    mutableUiState.value = mutableUiState.value.copy(
      reactionState = mutableUiState.value.reactionState.clearingCurrentUserReaction(),
    )
  }

  suspend fun clearAndSubmitReaction(): Boolean {
    // The emoji is read before clearSelection runs so that the mutation names the reaction being
    // removed.
    val currentEmoji = mutableUiState.value.reactionState.selectedEmoji.orEmpty().trim()
    // With nothing selected, the state is still cleared but nothing is submitted.
    if (currentEmoji.isEmpty()) {
      clearSelection()
      return false
    }
    clearSelection()
    val repository = repository ?: return false
    val request = request ?: return false
    val mutation = PulseV2ReactionMutation(
      postId = mutableUiState.value.reactionState.postId,
      emoji = currentEmoji,
      isSelected = false,
    )
    return try {
      repository.submitReaction(request, mutation)
      true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      false
    }
  }
}
