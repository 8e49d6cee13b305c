/*
 * Looks up the sender address expected for an outbox message, using its conversation and creation
 * time.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity

internal suspend fun ChatOutboxBroadcastUseCase.expectedSenderAddress(
    outboxMessage: OutboxMessageEntity,
): String? = messageRepository.outboundSenderAddress(
    outboxMessage.conversationId,
    outboxMessage.createdAtMillis,
)
