package com.alnemex.android.pulse

/**
 * Submits the current composer draft; calls `onReplySubmitted` when the
 * controller reports success.
 */
class PulseV2PostDetailSubmitDraft(
    private val composerController: PulseV2ComposerController,
    private val onReplySubmitted: () -> Unit,
) {
    suspend operator fun invoke() {
        // The callback fires only after submitDraft completes and returns true.
        if (composerController.submitDraft()) {
            onReplySubmitted()
        }
    }
}
