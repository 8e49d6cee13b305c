/*
 * Summarizes one delete-all run for a target. fullyDeleted is true only when both listings
 * finished, the second listing found nothing and no failure was recorded.
 */
package com.alnemex.android.backup

data class AlneMexBackupDeleteAllResult(
    val target: AlneMexBackupDeletionTarget,
    val discoveredCount: Int,
    val deletedCount: Int,
    val remainingCount: Int?,
    val discoveryCompleted: Boolean,
    val verificationCompleted: Boolean,
    val failures: List<AlneMexBackupDeletionFailure>,
) {
    val fullyDeleted: Boolean
        get() = discoveryCompleted &&
            verificationCompleted &&
            remainingCount == 0 &&
            failures.isEmpty()
}
