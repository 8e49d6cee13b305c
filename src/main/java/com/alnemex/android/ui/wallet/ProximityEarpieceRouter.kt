package com.alnemex.android.ui.wallet

import kotlinx.coroutines.delay

private class ProximityEarpieceRouter(
    private val controller: ChatAttachmentController
) {
    suspend operator fun invoke() {
        // Short debounce so a brief proximity flicker doesn't switch the route
        delay(120L)
        // Both flags are read after the delay, so moving away or choosing output manually during
        // it cancels the switch.
        if (controller.lastProximityIsNear && !controller.manualVoiceOutput) {
            controller.applyVoiceAudioOutput(VoiceAudioOutput.Earpiece, false)
        }
    }
}
