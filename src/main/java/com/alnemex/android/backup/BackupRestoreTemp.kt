package com.alnemex.android.backup

/** What is known of one scratch entry when it is scanned; a changed identity means it was replaced. */
internal data class BackupRestoreTempIdentity(
    val fileKey: Any?,
    val creationTimeMillis: Long,
    val lastModifiedTimeMillis: Long,
    val size: Long,
    val isDirectory: Boolean,
    val isRegularFile: Boolean,
    val isSymbolicLink: Boolean,
)

internal data class BackupRestoreTempDeleteResult(
    val removed: Boolean,
    val failed: Boolean,
)

data class BackupRestoreTempCleanupResult(
    val scanned: Int,
    val removed: Int,
    val retained: Int,
    val activeLeaseRetained: Int,
)
