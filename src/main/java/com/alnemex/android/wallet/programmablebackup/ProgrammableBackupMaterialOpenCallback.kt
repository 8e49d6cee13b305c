package com.alnemex.android.wallet.programmablebackup

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

internal class ProgrammableBackupMaterialOpenCallback(
    private val requireWal: Boolean,
) : RoomDatabase.Callback() {
    override fun onOpen(db: SupportSQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
        db.query("PRAGMA secure_delete = ON").close()
        if (requireWal) {
            // 128 pages between automatic checkpoints; the journal is kept to at most 1 MiB.
            db.query("PRAGMA wal_autocheckpoint = 128").close()
            db.query("PRAGMA journal_size_limit = 1048576").close()
        }
        ProgrammableBackupMaterialSchemaValidator.validate(db, requireWal)
    }
}
