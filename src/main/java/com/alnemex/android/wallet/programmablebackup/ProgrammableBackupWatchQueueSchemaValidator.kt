package com.alnemex.android.wallet.programmablebackup

import androidx.sqlite.db.SupportSQLiteDatabase

object ProgrammableBackupWatchQueueSchemaValidator {
    private data class ExpectedColumn(
        val type: String,
        val notNull: Boolean,
        val primaryKeyPosition: Int,
    )

    /**
     * columns is a List, so the order of an index's columns is part of the comparison.
     */
    private data class ExpectedIndex(
        val unique: Boolean,
        val columns: List<String>,
    )

    private data class ExpectedForeignKey(
        val referencedTable: String,
        val fromColumn: String,
        val toColumn: String,
        val onUpdate: String,
        val onDelete: String,
    )

    /**
     * Shape of the version 1 database, keyed by table name and then column name. validateLegacyV1
     * requires exactly these two tables, and the current layout reuses them unchanged.
     */
    private val legacyExpectedColumns: Map<String, Map<String, ExpectedColumn>> = buildMap {
        put("wallet_programmable_backup_watch_queue_metadata", linkedMapOf(
            "singletonId" to ExpectedColumn("INTEGER", notNull = true, primaryKeyPosition = 1),
            "storageSchemaVersion" to ExpectedColumn("INTEGER", notNull = true, primaryKeyPosition = 0),
            "wrappedLookupKey" to ExpectedColumn("BLOB", notNull = true, primaryKeyPosition = 0),
            "hmacKeyCheck" to ExpectedColumn("BLOB", notNull = true, primaryKeyPosition = 0),
            "encryptedKeyCheck" to ExpectedColumn("BLOB", notNull = true, primaryKeyPosition = 0),
        ))
        put("wallet_programmable_backup_watch_queue", linkedMapOf(
            "storageSchemaVersion" to ExpectedColumn("INTEGER", notNull = true, primaryKeyPosition = 0),
            "queueTag" to ExpectedColumn("BLOB", notNull = true, primaryKeyPosition = 1),
            "walletRootTag" to ExpectedColumn("BLOB", notNull = true, primaryKeyPosition = 0),
            "contractTag" to ExpectedColumn("BLOB", notNull = true, primaryKeyPosition = 0),
            "serviceTag" to ExpectedColumn("BLOB", notNull = true, primaryKeyPosition = 0),
            "planHeadTag" to ExpectedColumn("BLOB", notNull = true, primaryKeyPosition = 0),
            "planSequence" to ExpectedColumn("INTEGER", notNull = true, primaryKeyPosition = 0),
            "state" to ExpectedColumn("INTEGER", notNull = true, primaryKeyPosition = 0),
            "attemptCount" to ExpectedColumn("INTEGER", notNull = true, primaryKeyPosition = 0),
            "nextAttemptAtMillis" to ExpectedColumn("INTEGER", notNull = true, primaryKeyPosition = 0),
            "claimExpiresAtMillis" to ExpectedColumn("INTEGER", notNull = false, primaryKeyPosition = 0),
            "claimTokenTag" to ExpectedColumn("BLOB", notNull = false, primaryKeyPosition = 0),
            "createdAtMillis" to ExpectedColumn("INTEGER", notNull = true, primaryKeyPosition = 0),
            "updatedAtMillis" to ExpectedColumn("INTEGER", notNull = true, primaryKeyPosition = 0),
            "encryptedPayload" to ExpectedColumn("BLOB", notNull = true, primaryKeyPosition = 0),
        ))
    }

    /**
     * Version 2 layout: the legacy tables plus the projection head and receipt tables. Map plus
     * keeps all four because no names overlap, and this key set is the exact set of application
     * tables that validate allows.
     */
    private val expectedColumns: Map<String, Map<String, ExpectedColumn>> = legacyExpectedColumns + mapOf(
        "wallet_programmable_backup_watch_projection_head" to linkedMapOf(
            "storageSchemaVersion" to ExpectedColumn("INTEGER", notNull = true, primaryKeyPosition = 0),
            "queueTag" to ExpectedColumn("BLOB", notNull = true, primaryKeyPosition = 1),
            "updatedAtMillis" to ExpectedColumn("INTEGER", notNull = true, primaryKeyPosition = 0),
            "encryptedPayload" to ExpectedColumn("BLOB", notNull = true, primaryKeyPosition = 0),
        ),
        "wallet_programmable_backup_watch_projection_receipt" to linkedMapOf(
            "storageSchemaVersion" to ExpectedColumn("INTEGER", notNull = true, primaryKeyPosition = 0),
            "queueTag" to ExpectedColumn("BLOB", notNull = true, primaryKeyPosition = 1),
            "receiptTag" to ExpectedColumn("BLOB", notNull = true, primaryKeyPosition = 2),
            "observedAtMillis" to ExpectedColumn("INTEGER", notNull = true, primaryKeyPosition = 0),
            "storedAtMillis" to ExpectedColumn("INTEGER", notNull = true, primaryKeyPosition = 0),
            "encryptedPayload" to ExpectedColumn("BLOB", notNull = true, primaryKeyPosition = 0),
        ),
    )

    /**
     * Only CREATE INDEX indices are listed, so a table mapped to an empty map must have none.
     * Indices that come from primary keys or UNIQUE constraints are not counted.
     */
    private val legacyExpectedIndices: Map<String, Map<String, ExpectedIndex>> = buildMap {
        put("wallet_programmable_backup_watch_queue_metadata", emptyMap())
        // The unique index allows one queue row per serviceTag, planHeadTag and planSequence
        // triple. Names must match exactly because tableIndices keys its map by index name.
        put("wallet_programmable_backup_watch_queue", linkedMapOf(
            "uidx_wallet_programmable_backup_watch_queue_plan_identity" to ExpectedIndex(
                unique = true,
                columns = listOf("serviceTag", "planHeadTag", "planSequence"),
            ),
            "idx_wallet_programmable_backup_watch_queue_due" to ExpectedIndex(
                unique = false,
                columns = listOf("state", "nextAttemptAtMillis", "createdAtMillis", "queueTag"),
            ),
            "idx_wallet_programmable_backup_watch_queue_claim_expiry" to ExpectedIndex(
                unique = false,
                columns = listOf("state", "claimExpiresAtMillis", "createdAtMillis", "queueTag"),
            ),
            "idx_wallet_programmable_backup_watch_queue_wallet" to ExpectedIndex(
                unique = false,
                columns = listOf("walletRootTag", "state", "queueTag"),
            ),
            "idx_wallet_programmable_backup_watch_queue_service" to ExpectedIndex(
                unique = false,
                columns = listOf("serviceTag", "state", "queueTag"),
            ),
            "idx_wallet_programmable_backup_watch_queue_plan" to ExpectedIndex(
                unique = false,
                columns = listOf("planHeadTag", "planSequence", "serviceTag"),
            ),
        ))
    }

    private val expectedIndices: Map<String, Map<String, ExpectedIndex>> = legacyExpectedIndices + mapOf(
        "wallet_programmable_backup_watch_projection_head" to emptyMap(),
        "wallet_programmable_backup_watch_projection_receipt" to mapOf(
            "idx_wallet_programmable_backup_watch_projection_receipt_timeline" to ExpectedIndex(
                unique = false,
                columns = listOf("queueTag", "observedAtMillis", "receiptTag"),
            ),
        ),
    )

    /**
     * With foreign_keys on, which validate checks, deleting a queue row cascades to its projection
     * head, and deleting a head cascades to its receipts. The two legacy tables must have no
     * foreign keys.
     */
    private val expectedForeignKeys: Map<String, Set<ExpectedForeignKey>> = mapOf(
        "wallet_programmable_backup_watch_queue_metadata" to emptySet(),
        "wallet_programmable_backup_watch_queue" to emptySet(),
        "wallet_programmable_backup_watch_projection_head" to linkedSetOf(
            ExpectedForeignKey("wallet_programmable_backup_watch_queue", "queueTag", "queueTag", "NO ACTION", "CASCADE"),
        ),
        "wallet_programmable_backup_watch_projection_receipt" to linkedSetOf(
            ExpectedForeignKey("wallet_programmable_backup_watch_projection_head", "queueTag", "queueTag", "NO ACTION", "CASCADE"),
        ),
    )

    fun validate(
        db: SupportSQLiteDatabase,
        requireWal: Boolean,
        supportsTrustedSchema: Boolean,
    ) {
        check(queryLong(db, "PRAGMA user_version") == 2L)
        if (supportsTrustedSchema) {
            check(programmableBackupWatchQueuePragmaLongOrNull(db, "PRAGMA trusted_schema") == 0L)
        }
        check(queryLong(db, "PRAGMA foreign_keys") == 1L)
        // busy_timeout is in milliseconds, so 5_000 means five seconds.
        check(queryLong(db, "PRAGMA busy_timeout") == 5_000L)
        check(queryLong(db, "PRAGMA secure_delete") == 1L)
        // A synchronous value of 2 is FULL in SQLite.
        check(queryLong(db, "PRAGMA synchronous") == 2L)
        if (requireWal) {
            // journal_mode returns text rather than a number, hence the case-insensitive string
            // comparison.
            check(queryString(db, "PRAGMA journal_mode").equals("wal", ignoreCase = true))
            check(queryLong(db, "PRAGMA wal_autocheckpoint") == 1_000L)
            // 16L * 1024L * 1024L is 16,777,216 bytes, while the wal_autocheckpoint value of 1_000
            // counts pages.
            check(queryLong(db, "PRAGMA journal_size_limit") == 16L * 1024L * 1024L)
        }
        // An extra or missing table fails here, before any per-table query runs.
        check(applicationTables(db) == expectedColumns.keys)
        for ((table, columns) in expectedColumns) {
            // Map equality ignores column order but requires the same names, types, nullability
            // and key positions; default values are not compared.
            check(tableColumns(db, table) == columns)
            check(tableIndices(db, table) == expectedIndices.getValue(table))
            check(tableForeignKeys(db, table) == expectedForeignKeys.getValue(table))
        }
        // foreign_key_check returns one row for each violating row, so any row at all fails.
        check(queryStrings(db, "PRAGMA foreign_key_check", columnIndex = 0).isEmpty())
        // quick_check returns the single row ok when it finds no problems and error messages
        // otherwise.
        check(queryStrings(db, "PRAGMA quick_check", columnIndex = 0) == listOf("ok"))
    }

    fun validateLegacyV1(db: SupportSQLiteDatabase) {
        check(queryLong(db, "PRAGMA user_version") == 1L)
        check(applicationTables(db) == legacyExpectedColumns.keys)
        for ((table, columns) in legacyExpectedColumns) {
            check(tableColumns(db, table) == columns)
            check(tableIndices(db, table) == legacyExpectedIndices.getValue(table))
            check(tableForeignKeys(db, table).isEmpty())
        }
        check(queryStrings(db, "PRAGMA foreign_key_check", columnIndex = 0).isEmpty())
        check(queryStrings(db, "PRAGMA quick_check", columnIndex = 0) == listOf("ok"))
    }

    /**
     * Names of user tables, leaving out SQLite's internal tables and the Room and Android metadata
     * tables, so only application tables are compared.
     */
    private fun applicationTables(db: SupportSQLiteDatabase): Set<String> = queryStrings(
        db,
        "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name NOT IN ('room_master_table', 'android_metadata')",
        columnIndex = 0,
    ).toSet()

    private fun tableColumns(db: SupportSQLiteDatabase, table: String): Map<String, ExpectedColumn> {
        val columns = linkedMapOf<String, ExpectedColumn>()
        // table_info rows are cid, name, type, notnull, dflt_value and pk, and columns 1, 2, 3 and
        // 5 are read. The type is uppercased, so the case of the declared type does not matter.
        db.query("PRAGMA table_info(`$table`)").use { cursor ->
            while (cursor.moveToNext()) {
                columns[cursor.getString(1)] = ExpectedColumn(
                    type = cursor.getString(2).uppercase(),
                    notNull = cursor.getInt(3) == 1,
                    primaryKeyPosition = cursor.getInt(5),
                )
            }
        }
        return columns
    }

    private fun tableIndices(db: SupportSQLiteDatabase, table: String): Map<String, ExpectedIndex> {
        val indices = linkedMapOf<String, ExpectedIndex>()
        // index_list rows give the name at 1, the unique flag at 2 and the origin at 3; the
        // partial flag is not read.
        db.query("PRAGMA index_list(`$table`)").use { cursor ->
            while (cursor.moveToNext()) {
                // Only indices created with CREATE INDEX (origin "c") are compared.
                if (cursor.getString(3) != "c") continue
                val name = cursor.getString(1)
                // Column 2 of index_info is the column name, in index order, so the list lines up
                // directly with ExpectedIndex.columns.
                indices[name] = ExpectedIndex(
                    unique = cursor.getInt(2) == 1,
                    columns = queryStrings(db, "PRAGMA index_info(`$name`)", columnIndex = 2),
                )
            }
        }
        return indices
    }

    private fun tableForeignKeys(
        db: SupportSQLiteDatabase,
        table: String,
    ): Set<ExpectedForeignKey> {
        val foreignKeys = linkedSetOf<ExpectedForeignKey>()
        // Each row becomes one entry, so a multi-column key would give one entry per column pair.
        // Set equality ignores the order of the rows.
        db.query("PRAGMA foreign_key_list(`$table`)").use { cursor ->
            while (cursor.moveToNext()) {
                foreignKeys += ExpectedForeignKey(
                    referencedTable = cursor.getString(2),
                    fromColumn = cursor.getString(3),
                    toColumn = cursor.getString(4),
                    onUpdate = cursor.getString(5).uppercase(),
                    onDelete = cursor.getString(6).uppercase(),
                )
            }
        }
        return foreignKeys
    }

    /**
     * Reads the first column of the first row; an empty result fails the check instead of
     * returning a default.
     */
    private fun queryLong(db: SupportSQLiteDatabase, sql: String): Long = db.query(sql).use { cursor ->
        check(cursor.moveToFirst())
        cursor.getLong(0)
    }

    private fun queryString(db: SupportSQLiteDatabase, sql: String): String = db.query(sql).use { cursor ->
        check(cursor.moveToFirst())
        cursor.getString(0)
    }

    /**
     * Collects one column from every row. An empty result gives an empty list, which is what
     * foreign_key_check must return.
     */
    private fun queryStrings(
        db: SupportSQLiteDatabase,
        sql: String,
        columnIndex: Int,
    ): List<String> = mutableListOf<String>().also { values ->
        db.query(sql).use { cursor ->
            while (cursor.moveToNext()) values += cursor.getString(columnIndex)
        }
    }
}
