/*
 * Single-method builder of the journal database, so providers can swap construction.
 */
package com.alnemex.android.wallet.programmablebackup

import android.content.Context

fun interface ProgrammableBackupRestoreJournalDatabaseFactory {
    fun create(context: Context): ProgrammableBackupRestoreJournalDatabase
}
