/*
 * Holds one watchtower event: its kind, event hash, resulting status, optional chain details,
 * optional ids of linked receipts, and when it was observed.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupWatchtowerReceipt(
    val receiptId: String,
    val kind: ProgrammableBackupWatchtowerReceiptKind,
    val eventSha256: String,
    val statusAfter: ProgrammableBackupWatchtowerStatus,
    val observedDaaScore: Long?,
    val transactionId: String?,
    val blockHash: String?,
    val revertedReceiptId: String?,
    val executionStartedReceiptId: String?,
    val observedAtMillis: Long,
)
