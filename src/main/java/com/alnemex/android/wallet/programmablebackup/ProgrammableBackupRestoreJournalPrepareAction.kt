/*
 * Actions a prepare can report: inserted, resumed or replaced.
 */
package com.alnemex.android.wallet.programmablebackup

public enum class ProgrammableBackupRestoreJournalPrepareAction {
    INSERTED,
    RESUMED,
    REPLACED,
}
