package com.alnemex.android.pulse

/**
 * Toggles the given emoji reaction and submits it; calls `onReplySubmitted`
 * when the controller reports success.
 */
class PulseV2PostDetailReplyToggle(
    private val reactionController: PulseV2ReactionController,
    private val emoji: String,
    private val onReplySubmitted: () -> Unit,
) {
    suspend operator fun invoke() {
        // Callback runs only on a true result; false or a thrown exception skips it.
        if (reactionController.toggleAndSubmitReaction(emoji)) {
            onReplySubmitted()
        }
    }
}
