/*
 * Records a finished automatic backup run: the written file's URI, name, size, modification time,
 * export result and completion time.
 */
package com.alnemex.android.backup

data class AlneMexVerifiedAutomaticBackupReceipt(
    val runId: String,
    val ownerCoverageToken: String,
    val uriString: String,
    val displayName: String,
    val sizeBytes: Long,
    val modifiedAtMillis: Long,
    val exportResult: AlneMexBackupExportResult,
    val completedAtMillis: Long,
)
