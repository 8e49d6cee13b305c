/*
 * Position after which the next receipt page continues: observation time plus receipt id.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupWatchtowerReceiptCursor(
    val observedAtMillis: Long,
    val receiptId: String,
)
