/*
 * Stores a receipt for a target transaction from a contextual message and reports whether it was
 * taken in, logging the latency when this call's write is returned.
 */
package com.alnemex.android.chat

import android.util.Log

internal suspend fun ContextualMessageLocalIngestor.receiptIngested(
    conversationId: String,
    resolvedPeerAddress: String,
    message: IndexerContextualMessage,
    createdAtMillis: Long,
    target: String,
    state: String,
): Boolean {
    val receivedAtLocalMillis = System.currentTimeMillis()
    val persisted = receiptRepository?.upsertReceipt(
        conversationId = conversationId,
        peerAddress = resolvedPeerAddress,
        targetTxId = target,
        state = state,
        sourceTxId = message.txId,
        updatedAtMillis = createdAtMillis,
        receivedAtLocalMillis = receivedAtLocalMillis,
    )
    // Logs only when the returned receipt carries the local time set by this call; latency is
    // local receive time minus indexed time.
    if (persisted?.receivedAtLocalMillis == receivedAtLocalMillis) {
        Log.d(
            "AlneMexReceipt",
            "Receipt state=$state target=${target.take(12)} " +
                "source=${message.txId.take(12)} indexedAtMillis=$createdAtMillis " +
                "receivedAtLocalMillis=$receivedAtLocalMillis " +
                "localLatencyMillis=${receivedAtLocalMillis - createdAtMillis}",
        )
    }
    // Without a returned receipt, including when receiptRepository is null, the receipt still
    // counts if the target message is stored locally as outbound.
    return persisted != null || messageRepository.getByTxId(target)
        ?.direction
        ?.equals("outbound", ignoreCase = true) == true
}
