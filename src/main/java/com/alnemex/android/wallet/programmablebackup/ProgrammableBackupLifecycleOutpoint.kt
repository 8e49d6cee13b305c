/*
 * Identifies a transaction output by its transaction id and a numeric index.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupLifecycleOutpoint(
    val transactionId: String,
    val index: Long,
)
