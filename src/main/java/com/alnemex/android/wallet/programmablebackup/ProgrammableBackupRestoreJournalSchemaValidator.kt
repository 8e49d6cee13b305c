package com.alnemex.android.wallet.programmablebackup

import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.Locale

object ProgrammableBackupRestoreJournalSchemaValidator {
    fun validate(
        db: SupportSQLiteDatabase,
        requireWal: Boolean,
    ) {
        check(db.singleLong("PRAGMA user_version") == 1L)
        check(db.singleLong("PRAGMA foreign_keys") == 1L)
        check(db.singleLong("PRAGMA secure_delete") == 1L)
        // The journal mode is compared only when requireWal is true, and case is ignored, so "WAL"
        // passes.
        if (requireWal) {
            check(db.singleString("PRAGMA journal_mode").equals("wal", ignoreCase = true))
        }

        // Set equality fails on an extra user table as well as on a missing one. SQLite internal
        // tables and the Room and Android metadata tables are excluded first.
        val tables =
            db.singleColumn(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name NOT IN ('room_master_table', 'android_metadata')",
            ).toSet()
        check(tables == expectedColumns.keys)

        // Map equality ignores entry order, so table columns may be in any order. Each column name
        // must still match its type, NOT NULL flag and key position.
        expectedColumns.forEach { (table, expectedTableColumns) ->
            check(db.tableColumns(table) == expectedTableColumns)
            check(db.tableIndices(table) == expectedIndices.getValue(table))
        }
        // foreign_key_check returns one row per violation, so any row fails. quick_check returns
        // the single row "ok" only when it finds no problems.
        check(db.singleColumn("PRAGMA foreign_key_check").isEmpty())
        check(db.singleColumn("PRAGMA quick_check") == listOf("ok"))
    }

    private fun SupportSQLiteDatabase.tableColumns(table: String): Map<String, ExpectedColumn> {
        val columns = linkedMapOf<String, ExpectedColumn>()
        // table_info rows give the name at column 1, the declared type at 2, notnull at 3, and the
        // 1-based primary key position at 5, which is 0 for non-key columns.
        query("PRAGMA table_info(`$table`)").use { cursor ->
            while (cursor.moveToNext()) {
                // Locale.ROOT makes "integer" become "INTEGER" under any device locale, where a
                // Turkish locale would produce a dotted capital I.
                columns[cursor.getString(1)] =
                    ExpectedColumn(
                        type = cursor.getString(2).uppercase(Locale.ROOT),
                        notNull = cursor.getInt(3) == 1,
                        primaryKeyPosition = cursor.getInt(5),
                    )
            }
        }
        return columns
    }

    private fun SupportSQLiteDatabase.tableIndices(table: String): Map<String, ExpectedIndex> {
        val indices = linkedMapOf<String, ExpectedIndex>()
        // index_list rows give the name at column 1, the unique flag at 2 and the origin at 3.
        // index_info column 2 lists an index's columns in key order, so the order must match too.
        query("PRAGMA index_list(`$table`)").use { cursor ->
            while (cursor.moveToNext()) {
                // Only indices created by CREATE INDEX, not implicit constraint indices.
                if (cursor.getString(3) != "c") {
                    continue
                }
                val name = cursor.getString(1)!!
                indices[name] =
                    ExpectedIndex(
                        unique = cursor.getInt(2) == 1,
                        columns = singleColumn("PRAGMA index_info(`$name`)", columnIndex = 2),
                    )
            }
        }
        return indices
    }

    /**
     * Throws when the query returns no rows.
     */
    private fun SupportSQLiteDatabase.singleLong(sql: String): Long {
        query(sql).use { cursor ->
            check(cursor.moveToFirst())
            return cursor.getLong(0)
        }
    }

    private fun SupportSQLiteDatabase.singleString(sql: String): String {
        query(sql).use { cursor ->
            check(cursor.moveToFirst())
            return cursor.getString(0)
        }
    }

    private fun SupportSQLiteDatabase.singleColumn(
        sql: String,
        columnIndex: Int = 0,
    ): List<String> =
        buildList {
            query(sql).use { cursor ->
                while (cursor.moveToNext()) {
                    add(cursor.getString(columnIndex))
                }
            }
        }

    private data class ExpectedColumn(
        val type: String,
        val notNull: Boolean,
        val primaryKeyPosition: Int,
    )

    private data class ExpectedIndex(
        val unique: Boolean,
        val columns: List<String>,
    )

    /**
     * A primaryKeyPosition of 1 marks the sole key column and 0 marks every other column.
     */
    private val expectedColumns =
        linkedMapOf(
            "wallet_programmable_backup_restore_journal_metadata" to
                linkedMapOf(
                    "singletonId" to
                        ExpectedColumn("INTEGER", true, 1),
                    "storageSchemaVersion" to
                        ExpectedColumn("INTEGER", true, 0),
                    "hmacKeyCheck" to
                        ExpectedColumn("BLOB", true, 0),
                    "encryptedKeyCheck" to
                        ExpectedColumn("BLOB", true, 0),
                ),
            "wallet_programmable_backup_restore_journal" to
                linkedMapOf(
                    "storageSchemaVersion" to
                        ExpectedColumn("INTEGER", true, 0),
                    "walletRootTag" to
                        ExpectedColumn("BLOB", true, 1),
                    "bundleTag" to
                        ExpectedColumn("BLOB", true, 0),
                    "stage" to
                        ExpectedColumn("INTEGER", true, 0),
                    "generation" to
                        ExpectedColumn("INTEGER", true, 0),
                    "revision" to
                        ExpectedColumn("INTEGER", true, 0),
                    "createdAtMillis" to
                        ExpectedColumn("INTEGER", true, 0),
                    "updatedAtMillis" to
                        ExpectedColumn("INTEGER", true, 0),
                    "encryptedPayload" to
                        ExpectedColumn("BLOB", true, 0),
                ),
        )

    /**
     * The metadata table must have no CREATE INDEX indices.
     */
    private val expectedIndices =
        linkedMapOf(
            "wallet_programmable_backup_restore_journal_metadata" to emptyMap(),
            "wallet_programmable_backup_restore_journal" to
                linkedMapOf(
                    "idx_wallet_programmable_backup_restore_journal_bundle" to
                        ExpectedIndex(unique = true, columns = listOf("bundleTag")),
                    "idx_wallet_programmable_backup_restore_journal_recovery" to
                        ExpectedIndex(
                            unique = false,
                            columns =
                                listOf(
                                    "stage",
                                    "updatedAtMillis",
                                    "walletRootTag",
                                ),
                        ),
                ),
        )
}
