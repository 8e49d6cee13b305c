/*
 * Storage backend for the coordinator; a false return from delete marks the entry as rejected.
 */
package com.alnemex.android.backup

internal interface AlneMexBackupDeletionTargetAccess {
    val target: AlneMexBackupDeletionTarget

    fun listBackups(): List<AlneMexBackupDeletionEntry>

    fun delete(entry: AlneMexBackupDeletionEntry): Boolean
}
