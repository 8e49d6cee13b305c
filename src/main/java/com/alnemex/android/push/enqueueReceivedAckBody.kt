/*
 * Sends a received receipt for a pushed message, but only once the message is ready to display,
 * and records the outcome in the diagnostic log. If the message is not ready, an outbox drain is
 * queued and the function returns without acknowledging. Otherwise the acknowledger's result picks
 * which transport event is logged.
 */
package com.alnemex.android.push

import android.content.Context
import android.util.Log

import com.alnemex.android.chat.InboundReceivedReceiptAcknowledger
import com.alnemex.android.chat.AlneMexOutboxBackgroundDrainWorker
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider

internal suspend fun enqueueReceivedAckBody(appContext: Context, payload: AlneMexPushPayload, source: String) {
    if (!AlneMexPushMessageProcessor.waitForReceivedDisplayReady(appContext, payload)) {
        AlneMexOutboxBackgroundDrainWorker.enqueue(appContext, "push_received_ack_waiting_for_media")
        // The details cut the sender to its first 32 characters, and a null sender is logged as
        // empty.
        DiagnosticLogRepository(AlneMexDatabaseProvider.get(appContext)).log(
            level = "INFO",
            category = "receipt_latency",
            event = "received_ack_waiting_for_display_ready",
            txId = payload.txId,
            details = "source=$source; type=${payload.type}; sender=${payload.sender?.take(32).orEmpty()}",
        )
        // Returning here skips the acknowledgement and both later log entries.
        return
    }
    // Any failure while acknowledging counts as "not sent".
    val sentToTarget = runCatching {
        InboundReceivedReceiptAcknowledger.acknowledgePushTarget(
            context = appContext,
            targetTxId = payload.txId.orEmpty(),
            peerAddress = payload.sender,
            pushType = payload.type,
        )
    }.onFailure { error ->
        Log.w("AlneMexPushProcessor", "Failed to send received receipt for push tx=${payload.txId.orEmpty()}", error)
    }.getOrDefault(false)
    // A false result adds a receipt-latency entry on top of the pending transport event logged
    // below.
    if (!sentToTarget) {
        DiagnosticLogRepository(AlneMexDatabaseProvider.get(appContext)).log(
            level = "INFO",
            category = "receipt_latency",
            event = "received_ack_push_only_not_sent",
            txId = payload.txId,
            details = "source=$source; type=${payload.type}; sender=${payload.sender?.take(32).orEmpty()}",
        )
    }
    DiagnosticLogRepository(AlneMexDatabaseProvider.get(appContext)).log(
        level = "INFO",
        category = "transport",
        event = if (sentToTarget) "received_ack_push_only_sent" else "received_ack_push_only_pending",
        txId = payload.txId,
        details = "source=$source; type=${payload.type}; sender=${payload.sender?.take(32).orEmpty()}",
    )
}
