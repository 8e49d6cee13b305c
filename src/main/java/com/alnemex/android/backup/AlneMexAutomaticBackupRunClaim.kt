package com.alnemex.android.backup

/**
 * Describes one durable automatic backup attempt.
 */
internal data class AlneMexAutomaticBackupRunClaim(
    val runId: String,
    val ownerCoverageToken: String,
    val displayName: String,
    val startedAtMillis: Long,
    val treeUriString: String? = null,
    val targetUriString: String? = null,
    val exportResult: AlneMexBackupExportResult? = null,
)
