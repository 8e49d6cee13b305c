/*
 * Turns each relay download progress event into a controller.updateDownloadProgress call keyed by
 * the message id, passing the expected presentation, relevance check and state callback unchanged.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.RelayDownloadProgressEvent
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.TimelinePayloadPresentationEntity

/**
 * Forwards relay download progress events to the controller.
 */
internal class ChatAttachmentProgressStep(
    private val controller: ChatAttachmentController,
    private val message: MessageEntity,
    private val expected: TimelinePayloadPresentationEntity,
    private val isStillRelevant: () -> Boolean,
    private val onStateChanged: (AttachmentBubbleState) -> Unit
) {
    /**
     * Passed as a method reference, with the resolve step, to resolveAttachmentWithJoinedProgress.
     */
    suspend operator fun invoke(event: RelayDownloadProgressEvent) {
        controller.updateDownloadProgress(
            message.id,
            expected,
            event,
            isStillRelevant,
            onStateChanged
        )
    }
}
