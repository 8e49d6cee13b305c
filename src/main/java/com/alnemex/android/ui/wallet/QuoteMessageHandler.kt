/*
 * Turns quoting into a message callback. The handler holds two Compose state holders, and for each
 * message it sets that message as the reply target and hides the attachment actions.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.db.MessageEntity

private class QuoteMessageHandler(
    private val chatReplyTarget: MutableState<MessageEntity?>,
    private val showChatAttachmentActions: MutableState<Boolean>
) : (MessageEntity) -> Unit {
    override fun invoke(message: MessageEntity) {
        quoteMessage(
            message = message,
            setReplyTarget = chatReplyTarget,
            setShowAttachmentActions = showChatAttachmentActions
        )
    }
}

/** Makes the message the reply target and closes the attachment actions. */
private fun quoteMessage(
    message: MessageEntity,
    setReplyTarget: MutableState<MessageEntity?>,
    setShowAttachmentActions: MutableState<Boolean>,
) {
    // Writing these MutableState values lets composables that read them recompose with the new
    // reply target.
    setReplyTarget.value = message
    setShowAttachmentActions.value = false
}
