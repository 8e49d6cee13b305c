/*
 * Outcome of one resume call: Advanced holds the entry after a stage moved on, Terminal the
 * completed entry.
 */
package com.alnemex.android.wallet.programmablebackup

sealed interface ProgrammableBackupRestoreCoordinatorResult {
    data class Advanced(
        val entry: ProgrammableBackupRestoreJournalEntry
    ) : ProgrammableBackupRestoreCoordinatorResult

    data class Terminal(
        val entry: ProgrammableBackupRestoreJournalEntry
    ) : ProgrammableBackupRestoreCoordinatorResult
}
