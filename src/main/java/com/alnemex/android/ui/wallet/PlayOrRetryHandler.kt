/*
 * Plays a voice attachment when its file is available locally, otherwise retries sending the fast
 * message.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.MessageEntity

private class PlayOrRetryHandler(
    private val fastAttachmentState: AttachmentBubbleState?,
    private val onPlayVoiceAttachment: (MessageEntity) -> Unit,
    private val onRetryFastMessage: (FastMessageEntity) -> Unit,
    private val fastMessage: FastMessageEntity,
) : (MessageEntity) -> Unit {
    override fun invoke(it: MessageEntity) {
        // Play needs a non-blank localPath; a null state, a null path or a blank path all lead to
        // a retry.
        if (fastAttachmentState?.localPath?.isNotBlank() == true) {
            onPlayVoiceAttachment(it)
        } else {
            // The retry uses the captured fastMessage, not the message passed in.
            onRetryFastMessage(fastMessage)
        }
    }
}
