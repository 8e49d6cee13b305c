/*
 * Bundles a prepare action and a journal entry into one value.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupRestoreJournalPrepareResult(
    val action: ProgrammableBackupRestoreJournalPrepareAction,
    val entry: ProgrammableBackupRestoreJournalEntry,
)
