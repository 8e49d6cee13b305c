/*
 * Failure codes that a watch registration attempt coordinator can report.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupWatchRegistrationAttemptCoordinatorFailure {
    INVALID_LIMIT,
    CONCURRENT_DRAIN,
    CLOCK_REJECTED,
    QUEUE_REJECTED
}
