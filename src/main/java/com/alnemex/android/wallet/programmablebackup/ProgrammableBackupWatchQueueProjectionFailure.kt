/*
 * Reasons a watch-queue projection is rejected, carried by the projection exception.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupWatchQueueProjectionFailure {
    INVALID_REQUEST,
    JOURNAL_NOT_FOUND,
    INVALID_JOURNAL,
    RESTORE_INCOMPLETE,
    MATERIAL_REJECTED,
    BINDING_MISMATCH
}
