/*
 * Failure codes carried by ProgrammableBackupRestoreJournalException, which writes the chosen code
 * into its message.
 */
package com.alnemex.android.wallet.programmablebackup

public enum class ProgrammableBackupRestoreJournalFailure {
    INVALID_BUNDLE,
    INVALID_TIME,
    INVALID_LIMIT,
    KEY_UNAVAILABLE,
    KEY_UNUSABLE,
    CORRUPT_METADATA,
    CORRUPT_RECORD,
    CAPACITY_EXCEEDED,
    ACTIVE_CONFLICT,
    STALE_CURSOR,
    TERMINAL_STAGE,
    CONCURRENT_CONFLICT,
}
