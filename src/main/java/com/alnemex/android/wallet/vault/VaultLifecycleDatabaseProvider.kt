/*
 * Lazily opens one vault lifecycle database per provider, caches it, and closes it on demand. Its
 * databases come from Room with write-ahead logging, the 1-to-2 migration, and a callback that
 * enables foreign keys and validates the schema on every open. When a managed name is set,
 * creation goes through WalletV2AdvancedPersistenceGate.withParticipantOpen and falls back to a
 * direct open if that returns null. New files get the allowlist partial index from onCreate and
 * upgraded files get it from the migration, and both use one shared SQL string.
 */
package com.alnemex.android.wallet.vault

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate

/**
 * This is a partial index, so SQLite uses it only for queries whose WHERE clause implies both the
 * templateId and the contractValue conditions.
 */
const val VaultLifecycleDueAllowlistEligibleIndexSql =
    "CREATE INDEX `idx_wallet_vault_lifecycle_states_due_allowlist_eligible` ON `wallet_vault_lifecycle_states` (`walletRootId`, `status`, `nextCheckAtMillis`, `vaultId`) WHERE templateId = 'allowlist_vault_v1' AND contractValue >= 600001"

/**
 * Runs only when upgrading a version 1 file. Freshly created files get the allowlist index from
 * the callback's onCreate instead.
 */
val VaultLifecycleMigration1To2: Migration = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE INDEX `idx_wallet_vault_lifecycle_states_due_template` ON `wallet_vault_lifecycle_states` (`walletRootId`, `templateId`, `status`, `nextCheckAtMillis`, `vaultId`)",
        )
        db.execSQL(VaultLifecycleDueAllowlistEligibleIndexSql)
    }
}

class VaultLifecycleDatabaseProvider(
    private val factory: VaultLifecycleDatabaseFactory,
    private val managedDatabaseName: String?,
) : AutoCloseable {
    /**
     * Volatile, so the lock-free read at the start of get sees an instance published by another
     * thread.
     */
    @Volatile
    private var instance: VaultLifecycleDatabase? = null

    constructor(
        factory: VaultLifecycleDatabaseFactory,
    ) : this(
        factory = factory,
        managedDatabaseName = null,
    )

    constructor() : this(
        factory = persistentFactory(DatabaseName),
        managedDatabaseName = DatabaseName,
    )

    fun get(context: Context): VaultLifecycleDatabase {
        // This is the fast path. The second null check inside the lock keeps two callers from both
        // creating a database.
        instance?.let { return it }
        return synchronized(this) {
            instance ?: run {
                val createDatabase = {
                    var database: VaultLifecycleDatabase? = null
                    try {
                        // The application context keeps the database from holding on to a
                        // shorter-lived context.
                        val appContext = context.applicationContext
                        database = factory.create(appContext)
                        if (managedDatabaseName != null) {
                            // Room opens its file lazily, so touching writableDatabase forces
                            // onCreate, any migration and onOpen to run before the database is
                            // returned.
                            database.openHelper.writableDatabase
                        }
                        database
                    } catch (error: Throwable) {
                        // A database that was built but failed to open is closed, and any close
                        // error is ignored before the original error is rethrown. Because instance
                        // stays null, a later get tries again.
                        database?.let { runCatching { it.close() } }
                        throw error
                    }
                }
                // Opens directly when there is no managed name or the gate yields no database.
                val selected = managedDatabaseName
                    ?.let { name ->
                        WalletV2AdvancedPersistenceGate.withParticipantOpen<VaultLifecycleDatabase>(
                            name,
                            createDatabase,
                        )
                    }
                    ?: createDatabase()
                // Only a database that was created successfully is cached.
                selected.also { instance = it }
            }
        }
    }

    /**
     * After close, the next get creates and opens a fresh database.
     */
    override fun close() {
        synchronized(this) {
            instance?.close()
            instance = null
        }
    }

    companion object {
        const val DatabaseName = "alnemex-wallet-vault-lifecycle-v1.db"
        /**
         * Besides enabling foreign keys on each open, replaces the allowlist index when the file
         * is first created and validates the schema.
         */
        private object ForeignKeyCallback : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                replaceAllowlistEligibleIndex(db)
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                db.setForeignKeyConstraintsEnabled(true)
                // When get forces the open, an exception thrown here reaches createDatabase's
                // catch, which closes the database.
                VaultLifecycleSchemaValidator.validate(db)
            }

            // Recreates the allowlist index with its partial-index condition.
            private fun replaceAllowlistEligibleIndex(db: SupportSQLiteDatabase) {
                // Reuses a transaction that is already open around onCreate instead of nesting
                // one, and commits or ends only a transaction it began. The DROP has no IF EXISTS,
                // so the index must already exist at this point.
                val ownsTransaction = !db.inTransaction()
                if (ownsTransaction) db.beginTransaction()
                try {
                    db.execSQL(
                        "DROP INDEX `idx_wallet_vault_lifecycle_states_due_allowlist_eligible`",
                    )
                    db.execSQL(VaultLifecycleDueAllowlistEligibleIndexSql)
                    if (ownsTransaction) db.setTransactionSuccessful()
                } finally {
                    if (ownsTransaction) db.endTransaction()
                }
            }
        }

        /**
         * The test provider allows main-thread queries and goes through the gate only when given
         * the production database name.
         */
        fun persistentForTesting(name: String): VaultLifecycleDatabaseProvider =
            VaultLifecycleDatabaseProvider(
                factory = persistentFactory(name, allowMainThreadQueries = true),
                managedDatabaseName = name.takeIf { it == DatabaseName },
            )

        private fun persistentFactory(
            name: String,
            allowMainThreadQueries: Boolean = false,
        ): VaultLifecycleDatabaseFactory = VaultLifecycleDatabaseFactory { context ->
            val appContext = context.applicationContext
            // Every database from this factory gets write-ahead logging, the 1-to-2 migration and
            // the shared callback.
            Room.databaseBuilder(
                appContext,
                VaultLifecycleDatabase::class.java,
                name,
            )
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .addMigrations(VaultLifecycleMigration1To2)
                .addCallback(ForeignKeyCallback)
                .apply { if (allowMainThreadQueries) allowMainThreadQueries() }
                .build()
        }
    }
}
