/*
 * Reasons a coordinator call rejects a restore, carried inside the coordinator exception.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupRestoreCoordinatorFailure {
    INVALID_PLAN,
    MATERIAL_REJECTED,
    FINAL_VERIFICATION_FAILED,
    JOURNAL_TIME_OVERFLOW,
    JOURNAL_NOT_FOUND,
    CONCURRENT_RESUME
}
