/*
 * Gives the newest inbound user message time in the outbox message's conversation, or 0 when there
 * is none.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity

internal suspend fun ChatOutboxBroadcastUseCase.latestInboundMessageAtMillis(
    outboxMessage: OutboxMessageEntity,
): Long =
    messageRepository.latestInboundUserMessageAtMillis(
        outboxMessage.conversationId,
    ) ?: 0L
