package com.alnemex.android.wallet.programmablebackup

import androidx.sqlite.db.SupportSQLiteDatabase

internal object ProgrammableBackupMaterialSchemaValidator {
    fun validate(db: SupportSQLiteDatabase, requireWal: Boolean) {
        // user_version must be exactly 1, so both lower and higher stored versions are rejected.
        check(db.queryLong("PRAGMA user_version") == 1L)
        check(db.queryLong("PRAGMA foreign_keys") == 1L)
        check(db.queryLong("PRAGMA secure_delete") == 1L)
        // The journal mode is compared case-insensitively, and when requireWal is false the mode
        // is not checked at all.
        if (requireWal) {
            check(db.queryString("PRAGMA journal_mode").equals("wal", ignoreCase = true))
        }

        // SQLite internal tables and the Room and Android bookkeeping tables are excluded, so only
        // application tables take part in the exact set comparison.
        val tableNames = db.queryValues(
            sql = "SELECT name FROM sqlite_master WHERE type = 'table' " +
                "AND name NOT LIKE 'sqlite_%' AND name NOT IN ('room_master_table', 'android_metadata')",
            columnIndex = 0
        ).toSet()
        // Because this is set equality, both an extra table and a missing table fail.
        check(tableNames == expectedColumns.keys)

        expectedColumns.forEach { (table, expected) ->
            val actual = db.queryValues("PRAGMA table_info(`$table`)", columnIndex = 1).toSet()
            check(actual == expected)
            // getValue cannot miss here because both maps share the same two keys.
            check(declaredIndices(db, table) == expectedIndices.getValue(table))
        }

        // foreign_key_check returns one row per violating row, so any dangling reference fails
        // validation.
        check(db.queryValues("PRAGMA foreign_key_check", columnIndex = 0).isEmpty())
    }

    private fun declaredIndices(db: SupportSQLiteDatabase, table: String): Set<String> {
        val names = mutableSetOf<String>()
        // In index_list, column 1 is the index name and column 3 is its origin.
        db.query("PRAGMA index_list(`$table`)").use { cursor ->
            while (cursor.moveToNext()) {
                // Origin "c" marks indices created by CREATE INDEX rather than by constraints.
                if (cursor.getString(3) == "c") names += cursor.getString(1)
            }
        }
        return names
    }

    /**
     * Throws through check when the query yields no row instead of returning a default.
     */
    private fun SupportSQLiteDatabase.queryLong(sql: String): Long =
        query(sql).use { cursor -> check(cursor.moveToFirst()); cursor.getLong(0) }

    private fun SupportSQLiteDatabase.queryString(sql: String): String =
        query(sql).use { cursor -> check(cursor.moveToFirst()); cursor.getString(0) }

    /**
     * Returns an empty list when the query yields no rows.
     */
    private fun SupportSQLiteDatabase.queryValues(sql: String, columnIndex: Int): List<String> =
        query(sql).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(columnIndex)) }
        }

    private val expectedIndices = mapOf(
        "wallet_programmable_backup_artifacts" to setOf(
            "idx_wallet_programmable_backup_artifacts_id"
        ),
        "wallet_programmable_backup_contracts" to setOf(
            "idx_wallet_programmable_backup_contracts_id",
            "idx_wallet_programmable_backup_contracts_artifact",
            "idx_wallet_programmable_backup_contracts_outpoint",
            "idx_wallet_programmable_backup_contracts_status",
            "idx_wallet_programmable_backup_contracts_revision"
        )
    )

    /**
     * Maps each table name to its exact required column names, and its keys also define the only
     * tables allowed.
     */
    private val expectedColumns = mapOf(
        "wallet_programmable_backup_artifacts" to setOf(
            "storageSchemaVersion", "walletRootTag", "artifactTag",
            "encryptedMetadata", "encryptedManifestMaterial",
            "encryptedContractPreimageMaterial",
            "encryptedRedeemScriptMaterial",
            "encryptedContractScriptPublicKeyMaterial"
        ),
        "wallet_programmable_backup_contracts" to setOf(
            "storageSchemaVersion", "walletRootTag", "contractTag",
            "artifactTag", "outpointTag", "statusTag", "revision",
            "updatedAtMillis", "encryptedMetadata",
            "encryptedLifecycleMaterial", "encryptedRecoveryMaterial",
            "encryptedWatchtowerMaterial"
        )
    )
}
