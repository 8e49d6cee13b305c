package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageRepository

import kotlinx.coroutines.flow.first

internal suspend fun loadPreparedMessages(
    jumpToMessageId: Long?,
    messageRepository: MessageRepository,
    conversationId: String,
): List<MessageEntity> {
    // A jump target may lie outside the recent window, so the full history is loaded then.
    return if (jumpToMessageId != null) {
        // first() takes one snapshot of the flow instead of staying subscribed.
        messageRepository.observeMessages(conversationId).first()
    } else {
        // Without a jump target, only the newest 180 messages are read.
        messageRepository.observeRecentMessages(
            conversationId = conversationId,
            limit = 180,
        ).first()
    }
}
