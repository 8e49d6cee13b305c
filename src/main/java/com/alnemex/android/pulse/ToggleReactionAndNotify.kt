/*
 * Toggles and submits the given emoji reaction, notifying only when the controller returns true.
 */
package com.alnemex.android.pulse

internal suspend fun toggleReactionAndNotify(
    controller: PulseV2ReactionController,
    emoji: String,
    onActionCompleted: () -> Unit,
) {
    if (controller.toggleAndSubmitReaction(emoji)) {
        onActionCompleted()
    }
}
