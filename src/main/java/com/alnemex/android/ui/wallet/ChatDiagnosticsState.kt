/*
 * Summarises chat transport and delivery state for a diagnostics panel.
 * buildChatTransportCounterState tallies transport-category log events into counters.
 * buildChatDiagnosticsState combines those counters with outbox, receipt-state and smoke-run data
 * into optional status lines and one flag. statusLines exposes the non-null lines in a fixed
 * order.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.DiagnosticLogEntity

data class ChatDiagnosticsState(
    val counterLine: String?,
    val receiptLine: String?,
    val outboxLine: String?,
    val smokeLine: String?,
    val smokeNextActionLine: String?,
    val shouldPrioritizeSync: Boolean,
) {
    /**
     * The order is counter, receipt, outbox, smoke, next action. Null lines are skipped, so a
     * state with every line null yields an empty list.
     */
    val statusLines: List<String>
        get() = listOfNotNull(counterLine, receiptLine, outboxLine, smokeLine, smokeNextActionLine)
}

internal fun buildChatTransportCounterState(logs: List<DiagnosticLogEntity>): ChatTransportCounterState {
    var txOut = 0
    var receiptTxOut = 0
    var messageTxOut = 0
    var pushIn = 0
    var pushExpected = 0
    var pushTargetResolved = 0
    var pushTargetUnresolved = 0
    logs.forEach { entry ->
        if (!entry.category.equals("transport", ignoreCase = true)) return@forEach
        when (entry.event) {
            "tx_out" -> {
                txOut += 1
                val details = entry.details.orEmpty()
                // A tx_out counts as a receipt if its details mention receiptState= or
                // payloadKind=receipt, and otherwise as a message. So receiptTxOut plus
                // messageTxOut always equals txOut.
                if (details.contains("receiptState=", ignoreCase = true) ||
                    details.contains("payloadKind=receipt", ignoreCase = true)
                ) {
                    receiptTxOut += 1
                } else {
                    messageTxOut += 1
                }
            }
            "push_in" -> pushIn += 1
            "push_out_expected" -> pushExpected += 1
            "push_target_resolved" -> pushTargetResolved += 1
            "push_target_unresolved" -> pushTargetUnresolved += 1
        }
    }
    // Arguments are passed by position, message count before receipt count and total. Reordering
    // the constructor's parameters would silently swap the values.
    return ChatTransportCounterState(
        messageTxOut,
        receiptTxOut,
        txOut,
        pushIn,
        pushExpected,
        pushTargetResolved,
        pushTargetUnresolved
    )
}

fun buildChatDiagnosticsState(
    openWorkState: ChatOpenWorkState,
    pendingOutboxCount: Int,
    isSyncing: Boolean,
    isOutboxBroadcasting: Boolean,
    outboxBroadcastStatus: String? = null,
    smokeRunState: ChatReceiptSmokeRunState? = null,
    transportCounterState: ChatTransportCounterState = ChatTransportCounterState(0, 0, 0, 0, 0, 0, 0)
): ChatDiagnosticsState {
    val receiptStateSummary = openWorkState.summaryLabel?.let { "Receipt-State: $it" }
    val outboxSummary = when {
        // The broadcasting case wins over any status text. A negative count shows as 0 here, while
        // the next branch requires a count above zero.
        isOutboxBroadcasting ->
            "Outbox: sendet ${pendingOutboxCount.coerceAtLeast(0)} offen"
        pendingOutboxCount > 0 -> {
            val status = outboxBroadcastStatus?.trim().orEmpty()
            // A blank or null status falls back to the automatic-retry wording.
            if (status.isBlank()) {
                "Outbox: $pendingOutboxCount offen, automatischer Retry"
            } else {
                "Outbox: $pendingOutboxCount offen - $status"
            }
        }
        else -> null
    }
    // This is true only when a smoke run exists and reports at least one failure.
    val smokeFailedVisible = smokeRunState?.failedCount?.let { it > 0 } == true
    val transportCounterSummary = transportCounterState.summaryLine
    val smokeSummary = smokeRunState?.summaryLine
    val smokeActionSummary = smokeRunState?.actionQueueLine
    // This is always false while syncing. Otherwise it is true when there is open or stale work, a
    // pending outbox entry or a failed smoke item. The result is stored as shouldPrioritizeSync.
    val shouldShowDiagnostics =
        !isSyncing &&
            (
                openWorkState.openCount > 0 ||
                    pendingOutboxCount > 0 ||
                    openWorkState.staleCount > 0 ||
                    smokeFailedVisible
                )
    return ChatDiagnosticsState(
        counterLine = transportCounterSummary,
        receiptLine = receiptStateSummary,
        outboxLine = outboxSummary,
        smokeLine = smokeSummary,
        smokeNextActionLine = smokeActionSummary,
        shouldPrioritizeSync = shouldShowDiagnostics
    )
}
