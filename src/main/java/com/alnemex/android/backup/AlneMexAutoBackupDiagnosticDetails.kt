/*
 * Formats a successful backup's row count and byte size as a diagnostic string.
 */
package com.alnemex.android.backup

internal object AlneMexAutoBackupDiagnosticDetails {
    fun finished(
        rowCount: Int,
        backupBytes: Long,
    ): String = "outcome=success; rows=$rowCount; bytes=$backupBytes"
}
