/*
 * Why a single backup, or a whole listing, was counted as failed.
 */
package com.alnemex.android.backup

enum class AlneMexBackupDeletionFailureReason {
    DiscoveryFailed,
    DeleteRejected,
    DeleteFailed,
    VerificationFailed,
    StillPresent,
}
