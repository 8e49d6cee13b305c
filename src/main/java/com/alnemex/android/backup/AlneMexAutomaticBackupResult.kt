package com.alnemex.android.backup

/** The candidate chosen for an automatic backup and the result of exporting it. */
data class AlneMexAutomaticBackupResult(
    val candidate: AlneMexBackupCandidate,
    val exportResult: AlneMexBackupExportResult,
)
