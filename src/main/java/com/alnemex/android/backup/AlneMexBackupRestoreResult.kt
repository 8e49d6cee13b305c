package com.alnemex.android.backup

/** Counts of one finished restore and the export time of the backup it came from. */
data class AlneMexBackupRestoreResult(
    val restoredRows: Int,
    val skippedRows: Int,
    val exportedAtMillis: Long,
)
