/*
 * Holds the counts and byte sizes reported once a backup export finishes.
 */
package com.alnemex.android.backup

data class AlneMexBackupExportResult(
    val exportedAtMillis: Long,
    val tableCount: Int,
    val rowCount: Int,
    val mediaFileCount: Int,
    val mediaBytes: Long,
    val backupBytes: Long,
)
