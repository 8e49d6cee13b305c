package com.alnemex.android.wallet.inactivity

import androidx.sqlite.db.SupportSQLiteDatabase

internal object InactivityLifecycleSchemaValidator {
    fun validate(db: SupportSQLiteDatabase, requireWal: Boolean) {
        // user_version must be exactly 1; any other stored value, including a fresh database's 0,
        // is rejected.
        if (db.singleLong("PRAGMA user_version") != 1L) {
            invalidInactivityRecord("database version")
        }
        // A foreign_keys result of 1 means the connection enforces foreign keys, which the CASCADE
        // deletes listed in expectedForeignKeys depend on.
        if (db.singleLong("PRAGMA foreign_keys") != 1L) invalidInactivityRecord("foreign keys disabled")
        if (requireWal && db.singleString("PRAGMA journal_mode").lowercase() != "wal") {
            invalidInactivityRecord("WAL disabled")
        }
        // quick_check must return exactly one row reading "ok"; singleString rejects a result with
        // several rows.
        if (db.singleString("PRAGMA quick_check") != "ok") invalidInactivityRecord("SQLite quick_check")
        // foreign_key_check returns one row per violating reference, so a single row is enough to
        // reject.
        db.query("PRAGMA foreign_key_check").use { cursor ->
            if (cursor.moveToFirst()) invalidInactivityRecord("foreign key check")
        }
        // Internal sqlite_ tables and Room's bookkeeping tables are excluded, and the names come
        // back sorted so they can be compared with the sorted map keys.
        val tables = db.strings(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' " +
                "AND name NOT IN ('room_master_table', 'android_metadata') ORDER BY name",
            0,
        )
        // The table set must match exactly, so an extra table fails here as well as a missing one.
        if (tables != expectedColumns.keys.sorted()) invalidInactivityRecord("table set")
        expectedColumns.forEach { (table, expected) ->
            val columns = db.tableColumns(table)
            // Only names are compared, in table_info order, so a column declared in a different
            // position fails even when the set of names is the same.
            if (columns.map { it.first } != expected) invalidInactivityRecord("columns for $table")
            // A column whose name contains "json" in any case, or whose declared type is BLOB, is
            // rejected even if it appears in the expected list.
            if (columns.any { (name, type) ->
                    name.contains("json", ignoreCase = true) || type.equals("BLOB", ignoreCase = true)
                }) {
                invalidInactivityRecord("forbidden storage column")
            }
            // expectedIndices and expectedForeignKeys need an entry for every expectedColumns key,
            // otherwise getValue throws instead of reporting a schema mismatch.
            db.validateIndices(table, expectedIndices.getValue(table))
            if (db.foreignKeys(table) != expectedForeignKeys.getValue(table)) {
                invalidInactivityRecord("foreign keys for $table")
            }
        }
    }

    private fun SupportSQLiteDatabase.validateIndices(table: String, expected: Map<String, IndexSpec>) {
        // Builds a map from index name to uniqueness, using index_list's name, unique and origin
        // columns (1, 2 and 3).
        val actual = buildMap {
            query("PRAGMA index_list(`$table`)").use { cursor ->
                while (cursor.moveToNext()) {
                    // Only indices created with CREATE INDEX (origin "c") are compared.
                    if (cursor.getString(3) == "c") put(cursor.getString(1), cursor.getInt(2) == 1)
                }
            }
        }
        // Automatic indices from UNIQUE or PRIMARY KEY constraints are excluded from actual, so
        // only explicitly created indices must match in name and uniqueness.
        if (actual != expected.mapValues { it.value.unique }) invalidInactivityRecord("indices for $table")
        expected.forEach { (name, spec) ->
            if (strings("PRAGMA index_info(`$name`)", 2) != spec.columns) {
                invalidInactivityRecord("index columns for $name")
            }
        }
    }

    /**
     * Returns (name, declared type) pairs from table_info columns 1 and 2, in declaration order.
     */
    private fun SupportSQLiteDatabase.tableColumns(table: String): List<Pair<String, String>> = buildList {
        query("PRAGMA table_info(`$table`)").use { cursor ->
            while (cursor.moveToNext()) add(cursor.getString(1) to cursor.getString(2))
        }
    }

    // Each entry is "id:seq:table:from:to:on_update:on_delete", sorted.
    private fun SupportSQLiteDatabase.foreignKeys(table: String): List<String> = buildList {
        // Columns 0 to 6 of foreign_key_list are id, seq, referenced table, from, to, on_update
        // and on_delete. A composite key gives one row per column under the same id, with seq 0,
        // 1, 2 and so on.
        query("PRAGMA foreign_key_list(`$table`)").use { cursor ->
            while (cursor.moveToNext()) {
                add(listOf(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6)).joinToString(":"))
            }
        }
    }.sorted()

    /**
     * The result must have exactly one row: moveToFirst fails on an empty result, and isLast fails
     * when more rows follow.
     */
    private fun SupportSQLiteDatabase.singleLong(sql: String): Long = query(sql).use { cursor ->
        if (!cursor.moveToFirst() || !cursor.isLast) invalidInactivityRecord(sql)
        cursor.getLong(0)
    }

    private fun SupportSQLiteDatabase.singleString(sql: String): String = query(sql).use { cursor ->
        if (!cursor.moveToFirst() || !cursor.isLast) invalidInactivityRecord(sql)
        cursor.getString(0)
    }

    /**
     * Reads the given column from every row, in the order the query returns them.
     */
    private fun SupportSQLiteDatabase.strings(sql: String, column: Int): List<String> = buildList {
        query(sql).use { cursor ->
            while (cursor.moveToNext()) add(cursor.getString(column))
        }
    }

    /**
     * The states and checkpoints tables both use this list, so their columns must be identical and
     * in the same order.
     */
    private val stateColumns = listOf(
        "stateHash", "recordHash", "schemaVersion", "vaultId", "walletRootId", "templateId", "network",
        "artifactProfile", "status", "contractTransactionId", "contractOutputIndex", "contractBlockHash",
        "contractBlockDaaScore", "covenantId", "contractValue", "contractScriptHash", "ownerPublicKeyHex",
        "inactivityDelayDaa", "heartbeatCounter", "minerFee", "maxExecutorBounty", "readyDaaScore",
        "lastObservedDaaScore", "revision", "nextCheckAtMillis", "previousStateHash",
        "lastTransitionTransactionId", "lastTransitionBlockHash", "lastTransitionOperation",
        "lastTransitionDaaScore", "terminalTransactionId", "terminalBlockHash", "terminalExecutorBounty",
        "lastEventId", "lastEventHash", "updatedAtMillis",
    )
    /**
     * The keys define the exact set of allowed tables, and each list gives the required column
     * order.
     */
    private val expectedColumns = mapOf(
        "wallet_inactivity_lifecycle_states" to stateColumns,
        "wallet_inactivity_lifecycle_beneficiaries" to listOf("walletRootId", "vaultId", "slot", "publicKeyHex", "bps"),
        "wallet_inactivity_lifecycle_checkpoints" to stateColumns,
        "wallet_inactivity_lifecycle_checkpoint_beneficiaries" to listOf("walletRootId", "vaultId", "revision", "slot", "publicKeyHex", "bps"),
        "wallet_inactivity_lifecycle_events" to listOf("walletRootId", "vaultId", "eventId", "eventHash", "recordHash", "eventType",
            "operation", "expectedRevision", "resultingRevision", "previousStateHash", "resultingStateHash",
            "transactionId", "blockHash", "observedDaaScore", "occurredAtMillis", "restoredCheckpointRevision"),
        "wallet_inactivity_lifecycle_intents" to listOf("walletRootId", "vaultId", "intentId", "expectedRevision", "expectedStateHash",
            "operation", "contractTransactionId", "contractOutputIndex", "candidateTransactionId", "generation",
            "status", "createdAtMillis", "updatedAtMillis", "resolvedAtMillis", "recordHash"),
    )
    /**
     * Holds only indices created with CREATE INDEX; the empty map for checkpoint beneficiaries
     * means that table must have none.
     */
    private val expectedIndices = mapOf(
        "wallet_inactivity_lifecycle_states" to mapOf(
            "idx_wallet_inactivity_lifecycle_states_due" to IndexSpec(false,
                listOf("walletRootId", "status", "nextCheckAtMillis", "vaultId")),
            "uidx_wallet_inactivity_lifecycle_states_outpoint" to IndexSpec(true,
                listOf("walletRootId", "contractTransactionId", "contractOutputIndex")),
            "uidx_wallet_inactivity_lifecycle_states_covenant" to IndexSpec(true,
                listOf("walletRootId", "covenantId")),
        ),
        "wallet_inactivity_lifecycle_beneficiaries" to mapOf(
            "idx_wallet_inactivity_lifecycle_beneficiaries_public_key" to IndexSpec(false,
                listOf("walletRootId", "publicKeyHex", "vaultId", "slot")),
        ),
        "wallet_inactivity_lifecycle_checkpoints" to mapOf(
            "idx_wallet_inactivity_lifecycle_checkpoints_timeline" to IndexSpec(false,
                listOf("walletRootId", "vaultId", "revision")),
            "uidx_wallet_inactivity_lifecycle_checkpoints_hash" to IndexSpec(true,
                listOf("walletRootId", "vaultId", "stateHash")),
        ),
        "wallet_inactivity_lifecycle_checkpoint_beneficiaries" to emptyMap(),
        "wallet_inactivity_lifecycle_events" to mapOf(
            "uidx_wallet_inactivity_lifecycle_events_id" to IndexSpec(true, listOf("walletRootId", "eventId")),
            "uidx_wallet_inactivity_lifecycle_events_hash" to IndexSpec(true,
                listOf("walletRootId", "eventHash")),
            "idx_wallet_inactivity_lifecycle_events_timeline" to IndexSpec(false,
                listOf("walletRootId", "vaultId", "occurredAtMillis", "resultingRevision", "eventId")),
        ),
        "wallet_inactivity_lifecycle_intents" to mapOf(
            "uidx_wallet_inactivity_lifecycle_intents_id" to IndexSpec(true,
                listOf("walletRootId", "intentId")),
            "idx_wallet_inactivity_lifecycle_intents_generation_status" to IndexSpec(false,
                listOf("walletRootId", "vaultId", "generation", "status", "createdAtMillis", "intentId")),
            "idx_wallet_inactivity_lifecycle_intents_candidate_transaction" to IndexSpec(false,
                listOf("walletRootId", "vaultId", "candidateTransactionId")),
            "idx_wallet_inactivity_lifecycle_intents_outpoint" to IndexSpec(false,
                listOf("walletRootId", "vaultId", "contractTransactionId", "contractOutputIndex", "generation")),
        ),
    )
    /**
     * Each list must already be in lexicographic order because foreignKeys sorts the actual
     * entries before comparing. For example, "0:0:…" must come before "0:1:…", which is the column
     * order of the composite key.
     */
    private val expectedForeignKeys = mapOf(
        "wallet_inactivity_lifecycle_states" to emptyList(),
        "wallet_inactivity_lifecycle_beneficiaries" to listOf("0:0:wallet_inactivity_lifecycle_states:walletRootId:walletRootId:NO ACTION:CASCADE",
            "0:1:wallet_inactivity_lifecycle_states:vaultId:vaultId:NO ACTION:CASCADE"),
        "wallet_inactivity_lifecycle_checkpoints" to listOf("0:0:wallet_inactivity_lifecycle_states:walletRootId:walletRootId:NO ACTION:CASCADE",
            "0:1:wallet_inactivity_lifecycle_states:vaultId:vaultId:NO ACTION:CASCADE"),
        "wallet_inactivity_lifecycle_checkpoint_beneficiaries" to listOf(
            "0:0:wallet_inactivity_lifecycle_checkpoints:walletRootId:walletRootId:NO ACTION:CASCADE",
            "0:1:wallet_inactivity_lifecycle_checkpoints:vaultId:vaultId:NO ACTION:CASCADE",
            "0:2:wallet_inactivity_lifecycle_checkpoints:revision:revision:NO ACTION:CASCADE",
        ),
        "wallet_inactivity_lifecycle_events" to listOf("0:0:wallet_inactivity_lifecycle_states:walletRootId:walletRootId:NO ACTION:CASCADE",
            "0:1:wallet_inactivity_lifecycle_states:vaultId:vaultId:NO ACTION:CASCADE"),
        "wallet_inactivity_lifecycle_intents" to listOf("0:0:wallet_inactivity_lifecycle_states:walletRootId:walletRootId:NO ACTION:CASCADE",
            "0:1:wallet_inactivity_lifecycle_states:vaultId:vaultId:NO ACTION:CASCADE"),
    )

    /**
     * unique is compared with index_list's unique flag, and columns with index_info's column names
     * in key order.
     */
    private data class IndexSpec(val unique: Boolean, val columns: List<String>)
}
