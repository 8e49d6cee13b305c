/*
 * One page of a plan's receipts, with service and plan identity, network, a continuation cursor
 * and a hasMore flag.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupWatchtowerReceiptPage(
    val serviceId: String,
    val planId: String,
    val sequence: Long,
    val planSha256: String,
    val network: String,
    val receipts: List<ProgrammableBackupWatchtowerReceipt>,
    val nextCursor: ProgrammableBackupWatchtowerReceiptCursor?,
    val hasMore: Boolean,
    val chainAuthority: Boolean,
)
