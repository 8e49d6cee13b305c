package com.alnemex.android.wallet.vault

import androidx.sqlite.db.SupportSQLiteDatabase

internal object VaultLifecycleSchemaValidator {
    /**
     * Kept in alphabetical order because it is compared by list equality with table names read
     * ORDER BY name.
     */
    private val tables = listOf(
        "wallet_vault_lifecycle_checkpoints",
        "wallet_vault_lifecycle_events",
        "wallet_vault_lifecycle_intents",
        "wallet_vault_lifecycle_states",
    )
    /**
     * Columns are listed in primary key position order, matching the ordinal sort done in
     * primaryKey.
     */
    private val primaryKeys = mapOf(
        "wallet_vault_lifecycle_states" to listOf("walletRootId", "vaultId"),
        "wallet_vault_lifecycle_checkpoints" to listOf("walletRootId", "vaultId", "revision"),
        "wallet_vault_lifecycle_events" to listOf("walletRootId", "vaultId", "eventId"),
        "wallet_vault_lifecycle_intents" to listOf("walletRootId", "vaultId", "intentId"),
    )
    /**
     * Maps each table to every index it must have, excluding indices created for the primary key.
     * Columns are the key columns in index order. Only the allowlist entry sets exactSql, which
     * also marks it as the sole partial index.
     */
    private val indices = mapOf(
        "wallet_vault_lifecycle_states" to mapOf(
            "uidx_wallet_vault_lifecycle_states_outpoint" to IndexSpec(true, listOf("walletRootId", "contractTransactionId", "contractOutputIndex")),
            "uidx_wallet_vault_lifecycle_states_covenant" to IndexSpec(true, listOf("walletRootId", "covenantId")),
            "idx_wallet_vault_lifecycle_states_due" to IndexSpec(false, listOf("walletRootId", "nextCheckAtMillis", "vaultId", "status")),
            "idx_wallet_vault_lifecycle_states_due_template" to
                IndexSpec(false, listOf("walletRootId", "templateId", "status", "nextCheckAtMillis", "vaultId")),
            "idx_wallet_vault_lifecycle_states_due_allowlist_eligible" to
                IndexSpec(
                    unique = false,
                    columns = listOf("walletRootId", "status", "nextCheckAtMillis", "vaultId"),
                    exactSql = "CREATE INDEX `idx_wallet_vault_lifecycle_states_due_allowlist_eligible` " +
                        "ON `wallet_vault_lifecycle_states` " +
                        "(`walletRootId`, `status`, `nextCheckAtMillis`, `vaultId`) " +
                        "WHERE templateId = 'allowlist_vault_v1' AND contractValue >= 600001",
                ),
        ),
        "wallet_vault_lifecycle_checkpoints" to mapOf(
            "uidx_wallet_vault_lifecycle_checkpoints_hash" to
                IndexSpec(true, listOf("walletRootId", "vaultId", "stateHash")),
            "idx_wallet_vault_lifecycle_checkpoints_timeline" to
                IndexSpec(false, listOf("walletRootId", "vaultId", "revision")),
        ),
        "wallet_vault_lifecycle_events" to mapOf(
            "uidx_wallet_vault_lifecycle_events_hash" to
                IndexSpec(true, listOf("walletRootId", "vaultId", "eventHash")),
            "idx_wallet_vault_lifecycle_events_timeline" to
                IndexSpec(false, listOf("walletRootId", "vaultId", "occurredAtMillis", "resultRevision", "eventId")),
        ),
        "wallet_vault_lifecycle_intents" to mapOf(
            "uidx_wallet_vault_lifecycle_intents_transaction" to
                IndexSpec(true, listOf("walletRootId", "vaultId", "transactionId", "expectedStateHash")),
            "uidx_wallet_vault_lifecycle_intents_active_outpoint" to
                IndexSpec(true, listOf("walletRootId", "vaultId", "activeOutpointKey")),
            "idx_wallet_vault_lifecycle_intents_match" to
                IndexSpec(
                    false,
                    listOf(
                        "walletRootId", "vaultId", "status", "transactionId",
                        "consumedTransactionId", "consumedOutputIndex", "createdAtMillis", "intentId",
                    ),
                ),
        ),
    )

    fun validate(db: SupportSQLiteDatabase) {
        if (longValues(db, "PRAGMA foreign_keys") != listOf(1L)) invalidSchema("foreign_keys")
        // quick_check yields a single "ok" row when it finds nothing; any reported problem adds
        // other rows and fails here.
        if (stringValues(db, "PRAGMA quick_check") != listOf("ok")) invalidSchema("quick_check")
        // foreign_key_check returns one row per violating row, so any row at all fails.
        db.query("PRAGMA foreign_key_check").use { cursor ->
            if (cursor.moveToFirst()) invalidSchema("foreign_key_check")
        }
        // Names starting with sqlite_ and the Room and Android metadata tables are excluded so
        // that only application tables are compared.
        val actualTables = stringValues(
            db,
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' " +
                "AND name NOT IN ('room_master_table', 'android_metadata') ORDER BY name",
        )
        if (actualTables != tables) invalidSchema("tables")
        // Prefixed names from both constants, sorted to line up with the ORDER BY below; for these
        // ASCII names, "index:..." sorts before "table:...". Any extra object, such as a view,
        // trigger or unlisted index, makes the lists differ.
        val expectedObjects =
            (tables.map { "table:$it" } + indices.values.flatMap { table ->
                table.keys.map { "index:$it" }
            }).sorted()
        val actualObjects = stringValues(
            db,
            "SELECT type || ':' || name FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' " +
                "AND name NOT IN ('room_master_table', 'android_metadata') ORDER BY type || ':' || name",
        )
        if (actualObjects != expectedObjects) invalidSchema("objects")
        tables.forEach { table ->
            if (primaryKey(db, table) != primaryKeys.getValue(table)) invalidSchema("primary key")
            validateForeignKeys(db, table)
            validateIndices(db, table)
        }
    }

    /**
     * foreign_key_list returns one row per column of each constraint, where id groups a constraint
     * and seq is the column position within it.
     */
    private fun validateForeignKeys(db: SupportSQLiteDatabase, table: String) {
        val actual = db.query("PRAGMA foreign_key_list(${quote(table)})").use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        ForeignKeyRow(
                            id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                            sequence = cursor.getInt(cursor.getColumnIndexOrThrow("seq")),
                            parentTable = cursor.getString(cursor.getColumnIndexOrThrow("table")),
                            childColumn = cursor.getString(cursor.getColumnIndexOrThrow("from")),
                            parentColumn = cursor.getString(cursor.getColumnIndexOrThrow("to")),
                            onUpdate = cursor.getString(cursor.getColumnIndexOrThrow("on_update")),
                            onDelete = cursor.getString(cursor.getColumnIndexOrThrow("on_delete")),
                            match = cursor.getString(cursor.getColumnIndexOrThrow("match")),
                        ),
                    )
                }
            }
        }
        // The states table is the parent and must reference nothing. Each other table needs one
        // composite key (id 0, seq 0 and 1) on walletRootId and vaultId into states, with ON
        // DELETE CASCADE.
        val expected = if (table == "wallet_vault_lifecycle_states") {
            emptyList()
        } else {
            listOf(
                ForeignKeyRow(0, 0, "wallet_vault_lifecycle_states", "walletRootId", "walletRootId", "NO ACTION", "CASCADE", "NONE"),
                ForeignKeyRow(0, 1, "wallet_vault_lifecycle_states", "vaultId", "vaultId", "NO ACTION", "CASCADE", "NONE"),
            )
        }
        if (actual.sortedWith(compareBy<ForeignKeyRow> { it.id }.thenBy { it.sequence }) != expected) {
            invalidSchema("foreign keys")
        }
    }

    private fun validateIndices(db: SupportSQLiteDatabase, table: String) {
        // Keeps only the two flags from index_list that are compared against IndexSpec.
        data class ActualIndex(
            val unique: Boolean,
            val partial: Boolean,
        )

        val actual = db.query("PRAGMA index_list(${quote(table)})").use { cursor ->
            buildMap {
                while (cursor.moveToNext()) {
                    // Indices built for the primary key are not in the indices map, so they are
                    // skipped. Indices from UNIQUE constraints are not skipped and would fail the
                    // name check.
                    if (cursor.getString(cursor.getColumnIndexOrThrow("origin")) == "pk") continue
                    put(
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        ActualIndex(
                            unique = cursor.getInt(cursor.getColumnIndexOrThrow("unique")) == 1,
                            partial = cursor.getInt(cursor.getColumnIndexOrThrow("partial")) == 1,
                        ),
                    )
                }
            }
        }
        val expected = indices.getValue(table)
        // Matching key sets make the getValue lookup below succeed for every expected name.
        if (actual.keys != expected.keys) invalidSchema("index names")
        expected.forEach { (name, spec) ->
            val index = actual.getValue(name)
            // An index must be partial exactly when its spec carries exactSql.
            if (index.unique != spec.unique || index.partial != (spec.exactSql != null)) invalidSchema("index flags")
            // index_xinfo also lists auxiliary columns with key 0, such as the rowid, which are
            // ignored.
            val actualColumns = db.query("PRAGMA index_xinfo(${quote(name)})").use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        val key = cursor.getInt(cursor.getColumnIndexOrThrow("key"))
                        val columnId = cursor.getInt(cursor.getColumnIndexOrThrow("cid"))
                        if (key == 1) {
                            // A cid below zero means the rowid or an expression rather than a
                            // named column, and desc must be 0, so every key column must be a
                            // plain ascending column.
                            if (columnId < 0 || cursor.getInt(cursor.getColumnIndexOrThrow("desc")) != 0) {
                                invalidSchema("index order")
                            }
                            // Paired with seqno and sorted afterwards so the column order follows
                            // the index definition.
                            add(cursor.getInt(cursor.getColumnIndexOrThrow("seqno")) to cursor.getString(cursor.getColumnIndexOrThrow("name")))
                        }
                    }
                }
            }.sortedBy { it.first }.map { it.second }
            if (actualColumns != spec.columns) invalidSchema("index columns")
            if (spec.exactSql != null) {
                // The stored statement must match exactSql exactly, including backticks and
                // spacing. A missing row yields null and fails.
                val actualSql = stringValues(
                    db,
                    "SELECT sql FROM sqlite_master WHERE type = 'index' AND name = ${quoteLiteral(name)}",
                ).singleOrNull()
                if (actualSql != spec.exactSql) invalidSchema("index sql")
            }
        }
    }

    /**
     * table_info reports pk as 0 for non-key columns and as the 1-based key position otherwise.
     * For checkpoints, walletRootId=1, vaultId=2 and revision=3 give the list walletRootId,
     * vaultId, revision.
     */
    private fun primaryKey(db: SupportSQLiteDatabase, table: String): List<String> =
        db.query("PRAGMA table_info(${quote(table)})").use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val ordinal = cursor.getInt(cursor.getColumnIndexOrThrow("pk"))
                    if (ordinal > 0) add(ordinal to cursor.getString(cursor.getColumnIndexOrThrow("name")))
                }
            }
        }.sortedBy { it.first }.map { it.second }

    /**
     * Collects the first column of every row as text.
     */
    private fun stringValues(db: SupportSQLiteDatabase, query: String): List<String> =
        db.query(query).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /**
     * Collects the first column of every row as a long.
     */
    private fun longValues(db: SupportSQLiteDatabase, query: String): List<Long> =
        db.query(query).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getLong(0)) } }

    private fun quote(identifier: String): String = "\"${identifier.replace("\"", "\"\"")}\""

    /**
     * Builds a single-quoted SQL string literal, doubling embedded single quotes.
     */
    private fun quoteLiteral(value: String): String = "'${value.replace("'", "''")}'"

    /**
     * error throws IllegalStateException. The Nothing return type lets callers use it as the
     * failing branch of an if.
     */
    private fun invalidSchema(component: String): Nothing =
        error("Invalid vault lifecycle schema: $component")

    /**
     * A non-null exactSql means the index must be partial and its stored SQL must equal this text.
     */
    private data class IndexSpec(
        val unique: Boolean,
        val columns: List<String>,
        val exactSql: String? = null,
    )

    /**
     * Mirrors the columns of foreign_key_list so rows compare by data class equality.
     */
    private data class ForeignKeyRow(
        val id: Int,
        val sequence: Int,
        val parentTable: String,
        val childColumn: String,
        val parentColumn: String,
        val onUpdate: String,
        val onDelete: String,
        val match: String,
    )
}
