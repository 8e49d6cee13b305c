/*
 * Pending changes exist exactly when revision runs ahead of backedUpRevision.
 */
package com.alnemex.android.backup

internal data class AlneMexAutoBackupChangeState(
    val revision: Long,
    val backedUpRevision: Long,
) {
    val hasPendingChanges: Boolean
        get() = revision > backedUpRevision
}
