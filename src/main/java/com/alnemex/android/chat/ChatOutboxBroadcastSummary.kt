/*
 * Sums up an outbox broadcast run: request, send and skip counts, total fee, receipt marker ids
 * and final status.
 */
package com.alnemex.android.chat

internal data class ChatOutboxBroadcastSummary(
    val requestedCount: Int,
    val sentCount: Int,
    val skippedOversizedCount: Int,
    val skippedInvalidCount: Int,
    val totalFeeSompi: ULong,
    val lastTxId: String?,
    val completedReceiptMarkerIds: Set<Long>,
    val droppedReceiptMarkerIds: Set<Long>,
    val finalStatus: String
)
