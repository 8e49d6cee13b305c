package com.alnemex.android.wallet

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

internal class GuardedMainnetHighWaterDatabaseCallback : RoomDatabase.Callback() {
    override fun onOpen(db: SupportSQLiteDatabase) {
        super.onOpen(db)
        db.execSQL("PRAGMA foreign_keys = ON")
        // FULL reads back as 2, which is the value checked below.
        db.execSQL("PRAGMA synchronous = FULL")
        db.setPragma("PRAGMA secure_delete = ON")
        db.setPragma("PRAGMA wal_autocheckpoint = 16")
        db.setPragma("PRAGMA journal_size_limit = ${GuardedMainnetHighWaterDatabaseContract.MaximumArtifactBytes}")
        db.setPragma("PRAGMA max_page_count = ${GuardedMainnetHighWaterDatabaseContract.MaximumPages}")
        db.requirePragma("PRAGMA foreign_keys", 1L)
        db.requirePragma("PRAGMA synchronous", 2L)
        db.requirePragma("PRAGMA secure_delete", 1L)
        // page_size is only checked, not set, so the file must already use 4,096-byte pages.
        db.requirePragma("PRAGMA page_size", GuardedMainnetHighWaterDatabaseContract.PageBytes)
        db.requirePragma("PRAGMA wal_autocheckpoint", 16L)
        db.requirePragma("PRAGMA journal_size_limit", GuardedMainnetHighWaterDatabaseContract.MaximumArtifactBytes)
        // 262,144 bytes divided by 4,096-byte pages gives a 64-page cap.
        db.requirePragma("PRAGMA max_page_count", GuardedMainnetHighWaterDatabaseContract.MaximumPages)
    }

    private fun SupportSQLiteDatabase.setPragma(statement: String) {
        query(statement).use { cursor ->
            while (cursor.moveToNext()) {
                // Drain the result rows so the pragma statement runs to completion.
            }
        }
    }

    private fun SupportSQLiteDatabase.requirePragma(
        statement: String,
        expected: Long,
    ) {
        query(statement).use { cursor ->
            if (!cursor.moveToFirst() || cursor.getLong(0) != expected) {
                guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CorruptSchema)
            }
        }
    }
}
