/*
 * Records a submitted tx id. It re-reads and re-admits the row, and attaches the id to the local
 * outbound message found by conversation id and creation time. It then marks the chain submitted
 * and moves the status to "pending_indexer". The first failing step returns false and leaves later
 * steps undone.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.OutboxMessageEntity
import kotlin.jvm.internal.Ref

internal suspend fun ChatOutboxBroadcastUseCase.persistSubmittedTxId(
    message: OutboxMessageEntity,
    database: AlneMexDatabase,
    queuedMessage: OutboxMessageEntity,
    expectedOwner: ProcessOwnedSendExpectedOwner,
    requiresLocalTxAttach: Ref.BooleanRef,
    hasLocalOutboundMessage: Ref.BooleanRef,
    normalizedTxId: String
): Boolean {
    val currentBroadcast = outboxRepository.getById(message.id)
        ?: return false
    if (
        !isOutboxBroadcastAdmitted(
            database,
            queuedMessage,
            currentBroadcast,
            expectedOwner
        )
    ) {
        return false
    }
    // If an attach is required but no local message exists, attaching is skipped and the flow
    // continues.
    if (requiresLocalTxAttach.element && hasLocalOutboundMessage.element) {
        val attached = messageRepository.attachOutboundTxId(
            message.conversationId,
            message.createdAtMillis,
            normalizedTxId
        )
        if (!attached) return false
    }
    val chainSubmitted = outboxRepository.markContactInviteChainSubmittedIfBound(message.id, normalizedTxId)
    if (!chainSubmitted) return false
    // The status advances only after attach and chain marking both succeeded.
    outboxRepository.updateStatus(
        message.id,
        "pending_indexer"
    )
    return true
}
