/*
 * Pairs a backup candidate with the export result produced for it.
 */
package com.alnemex.android.backup

data class AlneMexVerifiedBackupExportResult(
    val candidate: AlneMexBackupCandidate,
    val exportResult: AlneMexBackupExportResult,
)
