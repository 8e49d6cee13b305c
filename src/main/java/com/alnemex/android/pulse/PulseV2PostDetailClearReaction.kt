package com.alnemex.android.pulse

/**
 * Clears the current reaction and submits the change; calls `onReplySubmitted`
 * when the controller reports success.
 */
class PulseV2PostDetailClearReaction(
    private val reactionController: PulseV2ReactionController,
    private val onReplySubmitted: () -> Unit,
) {
    suspend operator fun invoke() {
        // As with toggling, false or an exception leaves the callback uncalled.
        if (reactionController.clearAndSubmitReaction()) {
            onReplySubmitted()
        }
    }
}
