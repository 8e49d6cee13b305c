package com.alnemex.android.wallet.ledger

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.Locale

internal object PaymentValuationDatabaseHealth {
    /**
     * For a file-backed database: the same checks as the in-memory callback, plus a requirement
     * that journal_mode reports WAL.
     */
    val persistentCallback: RoomDatabase.Callback = object : RoomDatabase.Callback() {
        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            hardenAndCheck(db, requireWriteAheadLogging = true)
        }
    }

    /**
     * SQLite reports journal mode "memory" for in-memory databases, so WAL is not required here.
     */
    val inMemoryCallback: RoomDatabase.Callback = object : RoomDatabase.Callback() {
        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            hardenAndCheck(db, requireWriteAheadLogging = false)
        }
    }

    /**
     * The stages run in order: settings applied, settings read back, integrity, foreign key
     * violations, then schema. Each stage calls storageFailure when it does not hold.
     */
    fun hardenAndCheck(database: SupportSQLiteDatabase, requireWriteAheadLogging: Boolean) {
        // Foreign key enforcement in SQLite is per connection, so it is set on every open. A
        // busy_timeout of 5000 makes SQLite wait up to five seconds on a locked database before it
        // reports busy.
        database.applySetting("PRAGMA foreign_keys = ON")
        database.applySetting("PRAGMA busy_timeout = 5000")
        val configurationHealthy = database.readLong("PRAGMA foreign_keys") == 1L &&
            database.readLong("PRAGMA busy_timeout") == 5000L &&
            (!requireWriteAheadLogging || database.readString("PRAGMA journal_mode")
                .lowercase(Locale.ROOT) == "wal")
        if (!configurationHealthy) storageFailure()
        database.query("PRAGMA integrity_check").use(::requireIntegrityOk)
        // foreign_key_check returns one row per violating reference, so any row at all counts as a
        // failure.
        database.query("PRAGMA foreign_key_check").use { cursor ->
            if (cursor.moveToFirst()) storageFailure()
        }
        validateSchema(database)
    }

    /**
     * After android_metadata is removed, the set must equal exactly the five domain tables plus
     * room_master_table. For example, a set that also holds a leftover table fails, and so does
     * one lacking payment_lot_allocations.
     */
    fun requireExpectedTables(tables: Set<String>) {
        if (tables - "android_metadata" != domainTables + "room_master_table") storageFailure()
    }

    /**
     * Compares, in turn, the table names, the absence of views and triggers, the columns, the
     * named indices, the foreign keys and Room's identity hash.
     */
    private fun validateSchema(db: SupportSQLiteDatabase) {
        // Internal tables such as sqlite_sequence are left out so that only application tables
        // reach requireExpectedTables.
        val tables = db.query(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'"
        ).use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toSet() }
        requireExpectedTables(tables)
        // Views and triggers are never part of the schema.
        val unsupportedObjects = db.query(
            "SELECT name FROM sqlite_master WHERE type IN ('view', 'trigger') AND name NOT LIKE 'sqlite_%'"
        ).use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }
        if (unsupportedObjects.isNotEmpty()) storageFailure()

        // Columns are compared as ordered lists, so table_info's declaration order matters as much
        // as the name, the uppercased type, NOT NULL and the primary key position. Default values
        // are not compared.
        expectedColumns.forEach { (table, expected) ->
            val actual = readColumns(db, table)
            if (actual != expected) storageFailure()
        }

        expectedIndices.forEach { (table, expected) ->
            // SQLite's implicit primary key / unique indices are not compared.
            val actualNames = db.query("PRAGMA index_list(`$table`)").use { cursor ->
                buildMap<String, Boolean> {
                    while (cursor.moveToNext()) {
                        val name = cursor.getString(1)
                        // In index_list, column 1 is the index name and column 2 is 1 for a unique
                        // index.
                        if (!name.startsWith("sqlite_autoindex_")) put(name, cursor.getInt(2) == 1)
                    }
                }
            }
            // The names are compared first, so an extra or missing index fails before any
            // index_info query runs.
            if (actualNames.keys != expected.map(IndexSpec::name).toSet()) storageFailure()
            // index_info lists columns in key order in column 2, so (walletRootId, eventId) and
            // (eventId, walletRootId) give different specs.
            val actual = actualNames.map { (name, unique) ->
                IndexSpec(name, unique, db.query("PRAGMA index_info(`$name`)").use { info ->
                    buildList<String> {
                        while (info.moveToNext()) add(info.getString(2))
                    }
                })
            }.toSet()
            if (actual != expected) storageFailure()
        }

        // foreign_key_list returns one row per column pair, so a two-column reference becomes two
        // specs. The set comparison ignores row order. An empty expected set means any foreign key
        // on that table fails.
        expectedForeignKeys.forEach { (table, expected) ->
            val actual = db.query("PRAGMA foreign_key_list(`$table`)").use { cursor ->
                generateSequence {
                    // Columns 2 to 6 are parent table, child column, parent column, ON UPDATE and
                    // ON DELETE. The actions are uppercased to match the expected specs.
                    if (!cursor.moveToNext()) null else ForeignKeySpec(
                        parentTable = cursor.getString(2),
                        childColumn = cursor.getString(3),
                        parentColumn = cursor.getString(4),
                        onUpdate = cursor.getString(5).uppercase(Locale.ROOT),
                        onDelete = cursor.getString(6).uppercase(Locale.ROOT)
                    )
                }.toSet()
            }
            if (actual != expected) storageFailure()
        }

        // Room's identity hash must be a single 32-character lowercase hex value.
        val identity = db.query("SELECT identity_hash FROM room_master_table WHERE id = 42").use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) storageFailure()
            val value = cursor.getString(0)
            // A second matching row also fails, so exactly one hash is accepted.
            if (cursor.moveToNext()) storageFailure()
            value
        }
        // For example, a 32-character hash containing an uppercase "A" fails, and so does a
        // 31-character one.
        if (identity.length != 32 || identity.any { it !in '0'..'9' && it !in 'a'..'f' }) {
            storageFailure()
        }
    }

    private fun SupportSQLiteDatabase.applySetting(sql: String) {
        query(sql).use { cursor -> while (cursor.moveToNext()) Unit }
    }

    /**
     * Returns column 0 of the first row. An empty result goes to storageFailure, and any later
     * rows are ignored.
     */
    private fun SupportSQLiteDatabase.readString(sql: String): String =
        query(sql).use { cursor ->
            if (!cursor.moveToFirst()) storageFailure()
            cursor.getString(0)
        }

    /**
     * The same as readString but as a Long. It is used for the 1/0 foreign key flag and the
     * timeout in milliseconds.
     */
    private fun SupportSQLiteDatabase.readLong(sql: String): Long =
        query(sql).use { cursor ->
            if (!cursor.moveToFirst()) storageFailure()
            cursor.getLong(0)
        }

    /**
     * One table_info row in comparable form. Data class equality lets whole lists compare field by
     * field. primaryKeyPosition is 0 outside the primary key and 1..n in composite key order.
     */
    private data class ColumnSpec(
        val name: String,
        val affinity: String,
        val notNull: Boolean,
        val primaryKeyPosition: Int
    )

    /**
     * columns keeps the key order, so the same columns in a different order count as a different
     * index.
     */
    private data class IndexSpec(
        val name: String,
        val unique: Boolean,
        val columns: List<String>
    )

    private data class ForeignKeySpec(
        val parentTable: String,
        val childColumn: String,
        val parentColumn: String,
        val onUpdate: String,
        val onDelete: String
    )

    private fun readColumns(db: SupportSQLiteDatabase, table: String): List<ColumnSpec> =
        db.query("PRAGMA table_info(`$table`)").use { cursor ->
            generateSequence {
                if (!cursor.moveToNext()) null else ColumnSpec(
                    name = cursor.getString(1),
                    affinity = cursor.getString(2).uppercase(Locale.ROOT),
                    notNull = cursor.getInt(3) == 1,
                    primaryKeyPosition = cursor.getInt(5)
                )
            }.toList()
        }

    /**
     * The defaults, NOT NULL and not part of the primary key, cover most columns in the maps
     * below.
     */
    private fun column(
        name: String,
        affinity: String,
        notNull: Boolean = true,
        primaryKeyPosition: Int = 0
    ) = ColumnSpec(name, affinity, notNull, primaryKeyPosition)

    /**
     * The vararg order becomes the expected key order.
     */
    private fun index(name: String, unique: Boolean, vararg columns: String) =
        IndexSpec(name, unique, columns.toList())

    /**
     * Every expected key has ON UPDATE NO ACTION. ON DELETE defaults to CASCADE unless it is
     * given.
     */
    private fun foreignKey(
        parentTable: String,
        childColumn: String,
        parentColumn: String,
        onDelete: String = "CASCADE"
    ) = ForeignKeySpec(parentTable, childColumn, parentColumn, onUpdate = "NO ACTION", onDelete = onDelete)

    /**
     * Apart from room_master_table and android_metadata, these are the only tables allowed in the
     * database.
     */
    private val domainTables = setOf(
        "payment_valuations",
        "payment_valuation_revisions",
        "payment_acquisition_lots",
        "payment_lot_allocation_plans",
        "payment_lot_allocations"
    )

    /**
     * Every primary key starts with walletRootId. Only sourceReference and previousRevisionSha256
     * may be null.
     */
    private val expectedColumns: Map<String, List<ColumnSpec>> = mapOf(
        "payment_valuations" to listOf(
            column("walletRootId", "TEXT", primaryKeyPosition = 1),
            column("valuationId", "TEXT", primaryKeyPosition = 2),
            column("eventId", "TEXT"), column("quoteCurrency", "TEXT"),
            column("latestRevision", "INTEGER"), column("latestRevisionSha256", "TEXT"),
            column("createdAtMillis", "INTEGER")
        ),
        "payment_valuation_revisions" to listOf(
            column("walletRootId", "TEXT", primaryKeyPosition = 1),
            column("valuationId", "TEXT", primaryKeyPosition = 2),
            column("revision", "INTEGER", primaryKeyPosition = 3), column("revisionSha256", "TEXT"),
            column("eventId", "TEXT"), column("quoteCurrency", "TEXT"),
            column("unitPriceCoefficient", "TEXT"), column("unitPriceScale", "INTEGER"),
            column("source", "TEXT"), column("method", "TEXT"),
            column("sourceReference", "TEXT", notNull = false), column("evidenceSha256", "TEXT"),
            column("originalValue", "TEXT"), column("priceTimestampMillis", "INTEGER"),
            column("capturedAtMillis", "INTEGER"), column("timeZoneOffsetMinutes", "INTEGER"),
            column("previousRevisionSha256", "TEXT", notNull = false)
        ),
        "payment_acquisition_lots" to listOf(
            column("walletRootId", "TEXT", primaryKeyPosition = 1),
            column("lotId", "TEXT", primaryKeyPosition = 2),
            column("eventId", "TEXT"), column("quoteCurrency", "TEXT"),
            column("valuationId", "TEXT"), column("valuationRevisionSha256", "TEXT"),
            column("unitPriceCoefficient", "TEXT"), column("unitPriceScale", "INTEGER"),
            column("amountSompi", "INTEGER"), column("remainingSompi", "INTEGER"),
            column("acquiredAtMillis", "INTEGER")
        ),
        "payment_lot_allocation_plans" to listOf(
            column("walletRootId", "TEXT", primaryKeyPosition = 1),
            column("planId", "TEXT", primaryKeyPosition = 2),
            column("disposalEventId", "TEXT"), column("quoteCurrency", "TEXT"),
            column("method", "TEXT"), column("outputScale", "INTEGER"),
            column("totalAcquisitionCostCoefficient", "TEXT"), column("totalAcquisitionCostScale", "INTEGER"),
            column("createdAtMillis", "INTEGER"), column("applicationSequence", "INTEGER")
        ),
        "payment_lot_allocations" to listOf(
            column("walletRootId", "TEXT", primaryKeyPosition = 1),
            column("planId", "TEXT", primaryKeyPosition = 2),
            column("position", "INTEGER", primaryKeyPosition = 3),
            column("lotId", "TEXT"), column("amountSompi", "INTEGER"),
            column("acquisitionCostCoefficient", "TEXT"), column("acquisitionCostScale", "INTEGER"),
            column("remainingBeforeSompi", "INTEGER"), column("remainingAfterSompi", "INTEGER")
        )
    )

    /**
     * Only explicitly named indices are listed, because sqlite_autoindex_ entries are skipped
     * during reading. The unique flags must match as well as the names and columns.
     */
    private val expectedIndices: Map<String, Set<IndexSpec>> = mapOf(
        "payment_valuations" to setOf(
            index("index_payment_valuations_walletRootId_eventId_quoteCurrency", true, "walletRootId", "eventId", "quoteCurrency"),
            index("index_payment_valuations_walletRootId_eventId_quoteCurrency_valuationId", false, "walletRootId", "eventId", "quoteCurrency", "valuationId"),
            index("index_payment_valuations_walletRootId_valuationId_latestRevision_latestRevisionSha256", false, "walletRootId", "valuationId", "latestRevision", "latestRevisionSha256")
        ),
        "payment_valuation_revisions" to setOf(
            index("index_payment_valuation_revisions_walletRootId_revisionSha256", true, "walletRootId", "revisionSha256"),
            index("index_payment_valuation_revisions_walletRootId_valuationId_revisionSha256", true, "walletRootId", "valuationId", "revisionSha256")
        ),
        "payment_acquisition_lots" to setOf(
            index("index_payment_acquisition_lots_walletRootId_eventId_quoteCurrency", true, "walletRootId", "eventId", "quoteCurrency"),
            index("index_payment_acquisition_lots_walletRootId_valuationId_valuationRevisionSha256", false, "walletRootId", "valuationId", "valuationRevisionSha256"),
            index("index_payment_acquisition_lots_walletRootId_quoteCurrency_remainingSompi_acquiredAtMillis_lotId", false, "walletRootId", "quoteCurrency", "remainingSompi", "acquiredAtMillis", "lotId"),
            index("index_payment_acquisition_lots_walletRootId_quoteCurrency_acquiredAtMillis_lotId_remainingSompi", false, "walletRootId", "quoteCurrency", "acquiredAtMillis", "lotId", "remainingSompi")
        ),
        "payment_lot_allocation_plans" to setOf(
            index("index_payment_lot_allocation_plans_walletRootId_disposalEventId", true, "walletRootId", "disposalEventId"),
            index("index_payment_lot_allocation_plans_walletRootId_applicationSequence", true, "walletRootId", "applicationSequence"),
            index("index_payment_lot_allocation_plans_walletRootId_disposalEventId_createdAtMillis", false, "walletRootId", "disposalEventId", "createdAtMillis"),
            index("index_payment_lot_allocation_plans_walletRootId_applicationSequence_planId", false, "walletRootId", "applicationSequence", "planId")
        ),
        "payment_lot_allocations" to setOf(
            index("index_payment_lot_allocations_walletRootId_planId_lotId", true, "walletRootId", "planId", "lotId"),
            index("index_payment_lot_allocations_walletRootId_lotId_planId", false, "walletRootId", "lotId", "planId")
        )
    )

    /**
     * Allocations reference lots with ON DELETE NO ACTION. With foreign keys on, deleting a lot
     * that an allocation still references fails, while deleting a plan cascades to its
     * allocations.
     */
    private val expectedForeignKeys: Map<String, Set<ForeignKeySpec>> = mapOf(
        "payment_valuations" to emptySet(),
        "payment_valuation_revisions" to setOf(
            foreignKey("payment_valuations", "walletRootId", "walletRootId"),
            foreignKey("payment_valuations", "valuationId", "valuationId")
        ),
        "payment_acquisition_lots" to setOf(
            foreignKey("payment_valuation_revisions", "walletRootId", "walletRootId"),
            foreignKey("payment_valuation_revisions", "valuationId", "valuationId"),
            foreignKey("payment_valuation_revisions", "valuationRevisionSha256", "revisionSha256")
        ),
        "payment_lot_allocation_plans" to emptySet(),
        "payment_lot_allocations" to setOf(
            foreignKey("payment_lot_allocation_plans", "walletRootId", "walletRootId"),
            foreignKey("payment_lot_allocation_plans", "planId", "planId"),
            foreignKey("payment_acquisition_lots", "walletRootId", "walletRootId", "NO ACTION"),
            foreignKey("payment_acquisition_lots", "lotId", "lotId", "NO ACTION")
        )
    )
}
