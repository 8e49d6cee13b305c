/*
 * Room database at schema version 1 over the journal and metadata tables, exposing one DAO; the
 * exported schema allows migrations to be checked.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        ProgrammableBackupRestoreJournalEntity::class,
        ProgrammableBackupRestoreJournalMetadataEntity::class,
    ],
    version = 1,
    exportSchema = true,
)
abstract class ProgrammableBackupRestoreJournalDatabase : RoomDatabase() {
    abstract fun restoreJournalDao(): ProgrammableBackupRestoreJournalDao
}
