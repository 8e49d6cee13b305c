/*
 * Holds one backup run's completion time, outcome and kind; the optional details default to null
 * and all properties are read-only.
 */
package com.alnemex.android.backup

data class AlneMexBackupHistoryEntry(
    val completedAtMillis: Long,
    val succeeded: Boolean,
    val kind: AlneMexBackupRunKind,
    val displayName: String? = null,
    val rowCount: Int? = null,
    val backupBytes: Long? = null,
    val message: String? = null,
)
