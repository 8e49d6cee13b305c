/*
 * Applies SQLite settings each time Room opens the queue database, then validates the schema.
 * Foreign keys are turned on first. trusted_schema is turned off only when reading it returns a
 * value. The WAL checkpoint and journal size settings apply only when requireWal is set. The
 * validator receives requireWal and whether trusted_schema was present.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

internal class ProgrammableBackupWatchQueueOpenCallback(
    private val requireWal: Boolean,
) : RoomDatabase.Callback() {
    override fun onOpen(db: SupportSQLiteDatabase) {
        val trustedSchema =
            programmableBackupWatchQueuePragmaLongOrNull(db, "PRAGMA trusted_schema")
        db.setForeignKeyConstraintsEnabled(true)
        if (trustedSchema != null) {
            db.applyPragma("PRAGMA trusted_schema = OFF")
        }
        db.applyPragma("PRAGMA busy_timeout = 5000")
        db.applyPragma("PRAGMA secure_delete = ON")
        if (requireWal) {
            db.applyPragma("PRAGMA wal_autocheckpoint = 1000")
            db.applyPragma(
                "PRAGMA journal_size_limit = " +
                    ProgrammableBackupWatchQueueLimits.MaximumTotalCiphertextBytes,
            )
        }
        db.applyPragma("PRAGMA synchronous = FULL")
        ProgrammableBackupWatchQueueSchemaValidator.validate(db, requireWal, trustedSchema != null)
    }

    private fun SupportSQLiteDatabase.applyPragma(statement: String) {
        query(statement).use { cursor -> cursor.moveToFirst() }
    }
}
