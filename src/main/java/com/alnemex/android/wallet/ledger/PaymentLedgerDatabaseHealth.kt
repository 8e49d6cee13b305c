package com.alnemex.android.wallet.ledger

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.Locale

internal object PaymentLedgerDatabaseHealth {
    /**
     * Room calls onOpen each time it opens the persistent database, so a file that is not in WAL
     * journal mode fails every open.
     */
    val persistentCallback: RoomDatabase.Callback = object : RoomDatabase.Callback() {
        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            hardenAndCheck(db, requireWriteAheadLogging = true)
        }
    }

    /**
     * Applies the same checks as the persistent callback but does not require WAL journal mode.
     */
    val inMemoryCallback: RoomDatabase.Callback = object : RoomDatabase.Callback() {
        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            hardenAndCheck(db, requireWriteAheadLogging = false)
        }
    }

    fun hardenAndCheck(
        database: SupportSQLiteDatabase,
        requireWriteAheadLogging: Boolean,
    ) {
        // trusted_schema is only reported by SQLite builds that support it.
        // All other pragmas are mandatory and verified.
        val trustedSchemaAvailable = pragmaLongOrNull(database, "PRAGMA trusted_schema") != null
        applyPragma(database, "PRAGMA foreign_keys = ON")
        if (trustedSchemaAvailable) applyPragma(database, "PRAGMA trusted_schema = OFF")
        applyPragma(database, "PRAGMA secure_delete = ON")
        applyPragma(database, "PRAGMA synchronous = FULL")
        applyPragma(database, "PRAGMA journal_size_limit = 1048576")
        applyPragma(database, "PRAGMA wal_autocheckpoint = 64")

        // Setting synchronous to FULL reads back as 2. The trusted_schema read is skipped when the
        // probe above returned null.
        val expectedPragmasApplied =
            pragmaLong(database, "PRAGMA foreign_keys") == 1L &&
                (!trustedSchemaAvailable || pragmaLong(database, "PRAGMA trusted_schema") == 0L) &&
                pragmaLong(database, "PRAGMA secure_delete") == 1L &&
                pragmaLong(database, "PRAGMA synchronous") == 2L &&
                pragmaLong(database, "PRAGMA journal_size_limit") == 1048576L &&
                pragmaLong(database, "PRAGMA wal_autocheckpoint") == 64L

        // Locale.ROOT keeps the lowercase comparison independent of the device language.
        if (!expectedPragmasApplied ||
            (requireWriteAheadLogging &&
                pragmaText(database, "PRAGMA journal_mode").lowercase(Locale.ROOT) != "wal")
        ) {
            throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.LocalStorage)
        }
        // quick_check(1) stops at the first problem. A healthy database returns exactly one row
        // reading ok, so an empty result, other text, or a second row all fail.
        database.query("PRAGMA quick_check(1)").use { cursor ->
            if (!cursor.moveToFirst() ||
                !"ok".equals(cursor.getString(0), ignoreCase = true) ||
                cursor.moveToNext()
            ) {
                throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.LocalStorage)
            }
        }
        // foreign_key_check returns one row per violating reference, so any row at all fails.
        database.query("PRAGMA foreign_key_check").use { cursor ->
            if (cursor.moveToFirst()) {
                throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.LocalStorage)
            }
        }
    }

    private fun applyPragma(database: SupportSQLiteDatabase, sql: String) {
        // Steps through every result row so the statement runs to the end before the cursor is
        // closed.
        database.query(sql).use { cursor ->
            while (cursor.moveToNext()) Unit
        }
    }

    private fun pragmaLong(database: SupportSQLiteDatabase, sql: String): Long {
        return pragmaLongOrNull(database, sql)
            ?: throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.LocalStorage)
    }

    private fun pragmaLongOrNull(database: SupportSQLiteDatabase, sql: String): Long? {
        return database.query(sql).use { cursor ->
            when {
                cursor.columnCount == 0 -> {
                    if (cursor.moveToFirst()) {
                        throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.LocalStorage)
                    }
                    null
                }
                // Otherwise the result must have one column, a first row, and a non-null value.
                cursor.columnCount != 1 ||
                    !cursor.moveToFirst() ||
                    cursor.isNull(0) -> {
                    throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.LocalStorage)
                }
                else -> cursor.getLong(0).also {
                    // A second row means the result is not a single setting, so it fails.
                    if (cursor.moveToNext()) {
                        throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.LocalStorage)
                    }
                }
            }
        }
    }

    private fun pragmaText(database: SupportSQLiteDatabase, sql: String): String {
        // Only the first column of the first row is read, and any later rows are ignored.
        return database.query(sql).use { cursor ->
            if (!cursor.moveToFirst()) {
                throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.LocalStorage)
            }
            cursor.getString(0)
        }
    }
}
