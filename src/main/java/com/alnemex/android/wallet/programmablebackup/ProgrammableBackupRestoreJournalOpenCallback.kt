package com.alnemex.android.wallet.programmablebackup

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Open-time setup: enables foreign keys and secure_delete, applies the WAL
 * limits when WAL is required, then validates the journal schema.
 */
internal class ProgrammableBackupRestoreJournalOpenCallback(
    private val requireWal: Boolean,
) : RoomDatabase.Callback() {
    /**
     * Foreign-key enforcement is set per connection and must be enabled on each open for the
     * cascades to run. secure_delete makes SQLite overwrite deleted content.
     */
    override fun onOpen(db: SupportSQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
        db.query("PRAGMA secure_delete = ON").close()
        // These WAL limits are applied only when WAL is required.
        if (requireWal) {
            // Checkpoint every 128 pages and cap the journal file at 16 MiB.
            db.query("PRAGMA wal_autocheckpoint = 128").close()
            db.query("PRAGMA journal_size_limit = 16777216").close()
        }
        // Every open verifies the journal schema.
        ProgrammableBackupRestoreJournalSchemaValidator.validate(
            db,
            requireWal,
        )
    }
}
