/*
 * Bundles one watched queue's identity, an optional status snapshot with its fetch time, a receipt
 * paging cursor, a more-available flag and loaded receipts.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupWatchProjection(
    val identity: ProgrammableBackupWatchProjectionIdentity,
    val status: ProgrammableBackupWatchtowerStatusSnapshot?,
    val statusFetchedAtMillis: Long?,
    val receiptCursor: ProgrammableBackupWatchtowerReceiptCursor?,
    val hasMore: Boolean,
    val receipts: List<ProgrammableBackupWatchtowerReceipt>,
)
