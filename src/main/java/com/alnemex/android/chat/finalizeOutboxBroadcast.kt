/*
 * Finishes a broadcast once a result tx id exists. It re-reads the outbox row, rechecks admission
 * for the expected owner, and accepts the contact-invite chain. It then drops the row or marks it
 * "submitted", and records any pending read receipts. A false at any step returns before later
 * writes.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.OutboxMessageEntity
import kotlin.jvm.internal.Ref

internal suspend fun ChatOutboxBroadcastUseCase.finalizeOutboxBroadcast(
    message: OutboxMessageEntity,
    database: AlneMexDatabase,
    queuedMessage: OutboxMessageEntity,
    expectedOwner: ProcessOwnedSendExpectedOwner,
    normalizedResultTxId: String,
    requiresLocalTxAttach: Ref.BooleanRef,
    hasLocalOutboundMessage: Ref.BooleanRef,
    readReceiptMarkers: Map<Long, PendingReadReceiptOutboxMarker>
): Boolean {
    // A missing row yields false before any write.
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
    val chainAccepted = acceptContactInviteChain(message, normalizedResultTxId)
    if (!chainAccepted) return false
    // The row is deleted only when a local attach was required but no local message exists; every
    // other flag combination marks it "submitted".
    if (requiresLocalTxAttach.element && !hasLocalOutboundMessage.element) {
        // No local outbound message to attach the tx id to, so the outbox row is dropped.
        outboxRepository.delete(message.id)
    } else {
        outboxRepository.updateStatus(
            message.id,
            "submitted"
        )
    }
    // Only messages carrying a marker get receipts, and every target tx id is marked with that
    // marker's state and transport.
    readReceiptMarkers[message.id]?.let { marker ->
        marker.targetTxIds.forEach { targetTxId ->
            sentReadReceiptRepository.markSent(targetTxId, marker.state, marker.transport)
        }
    }
    return true
}
