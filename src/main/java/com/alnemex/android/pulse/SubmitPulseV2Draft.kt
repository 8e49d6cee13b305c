/*
 * Submits the composer draft and calls onClose only when submitDraft returns true.
 */
package com.alnemex.android.pulse

internal suspend fun submitPulseV2Draft(
    controller: PulseV2ComposerController,
    onClose: () -> Unit,
) {
    if (controller.submitDraft()) {
        onClose()
    }
}
