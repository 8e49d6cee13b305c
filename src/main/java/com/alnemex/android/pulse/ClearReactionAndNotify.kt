/*
 * Clears and submits the reaction, calling the callback only on a true result.
 */
package com.alnemex.android.pulse

internal suspend fun clearReactionAndNotify(
    controller: PulseV2ReactionController,
    onActionCompleted: () -> Unit,
) {
    if (controller.clearAndSubmitReaction()) {
        onActionCompleted()
    }
}
