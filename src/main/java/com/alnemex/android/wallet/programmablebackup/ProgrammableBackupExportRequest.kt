/*
 * Export inputs: backup and wallet ids, export time, and the scheduler observation and retry
 * bounds.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupExportRequest(
    val backupId: String,
    val walletRootId: String,
    val exportedAtMillis: Long,
    val schedulerObservedAtMillis: Long,
    val schedulerRetryAtMillis: Long,
)
