/*
 * Accepts the chain under an already-known tx id and, only if accepted, marks read receipts.
 * Unlike the finalize path, it does not re-read the row, check admission or change status.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity

internal suspend fun ChatOutboxBroadcastUseCase.reconcileExistingTxId(
    queuedMessage: OutboxMessageEntity,
    existingTxId: String,
    readReceiptMarkers: Map<Long, PendingReadReceiptOutboxMarker>
): Boolean {
    val chainAccepted = acceptContactInviteChain(queuedMessage, existingTxId)
    if (!chainAccepted) return false
    readReceiptMarkers[queuedMessage.id]?.let { marker ->
        marker.targetTxIds.forEach { targetTxId ->
            sentReadReceiptRepository.markSent(targetTxId, marker.state, marker.transport)
        }
    }
    return true
}
