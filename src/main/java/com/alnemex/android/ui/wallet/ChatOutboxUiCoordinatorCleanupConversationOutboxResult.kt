/*
 * Clears the pending outgoing messages of one conversation from two stores: the outbox rows and
 * the unsent outbound messages in the persisted message projection.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageRepository

internal suspend fun ChatOutboxUiCoordinator.cleanupConversationOutboxResult(
    normalizedConversationId: String,
    messageRepository: MessageRepository
): Pair<Int, Int> {
    val deletedOutboxRows = outboxRepository.deleteForConversation(normalizedConversationId)
    val deletedFromPersistedProjection =
        messageRepository.deleteUnsentOutboundMessagesForConversation(normalizedConversationId)
    // The first value is the outbox delete count and the second is the projection delete count, so
    // 3 and 2 give (3, 2).
    return deletedOutboxRows to deletedFromPersistedProjection
}
