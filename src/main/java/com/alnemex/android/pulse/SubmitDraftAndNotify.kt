/*
 * Submits the composer draft and notifies only when submitDraft returns true.
 */
package com.alnemex.android.pulse

internal suspend fun submitDraftAndNotify(
    controller: PulseV2ComposerController,
    onActionCompleted: () -> Unit,
) {
    if (controller.submitDraft()) {
        onActionCompleted()
    }
}
