/*
 * Lists the outcomes for a receipt whose target message is not found, each with its ingest reason,
 * its diagnostic event text and whether handling ends. ingestResult turns a decision into a wake
 * ingest result: terminal is passed through, the second flag is always false, and the reason is
 * the ingest reason.
 */
package com.alnemex.android.fast

enum class FastOrphanReceiptDecision(
    val ingestReason: String,
    val diagnosticEvent: String,
    val terminal: Boolean
) {
    /**
     * The only outcome that is not terminal.
     */
    RetryMaterializing(
        ingestReason = "missing_target_materializing",
        diagnosticEvent = "fast_receipt_retry_missing_target_materializing",
        terminal = false
    ),
    TerminalStale(
        ingestReason = "orphan_receipt_stale",
        diagnosticEvent = "fast_receipt_terminal_orphan_stale",
        terminal = true
    ),
    TerminalExpired(
        ingestReason = "orphan_receipt_expired",
        diagnosticEvent = "fast_receipt_terminal_orphan_expired",
        terminal = true
    ),
    TerminalMalformed(
        ingestReason = "orphan_receipt_malformed",
        diagnosticEvent = "fast_receipt_terminal_orphan_malformed",
        terminal = true
    );

    fun ingestResult(): FastPushWakeIngestResult =
        FastPushWakeIngestResult(
            terminal,
            false,
            ingestReason
        )
}
