/*
 * Lazily opens one shared Room database per provider, builds it through a factory, runs health
 * checks and can verify all stored data before caching it. For persistent databases, the factory
 * first inspects any existing file read-only (schema version, integrity, foreign keys and table
 * set), so a bad file is rejected before Room opens it. Every failure becomes a
 * PaymentValuationStoreException. An UnsupportedSchema failure found anywhere in the cause chain
 * is kept, and anything else becomes LocalStorage. The cached database lives until close, and the
 * next get then builds a new one.
 */
package com.alnemex.android.wallet.ledger

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.RoomDatabase
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class PaymentValuationDatabaseProvider private constructor(
    private val factory: PaymentValuationDatabaseFactory,
    private val requireWriteAheadLogging: Boolean,
    private val verifyStoredDataOnOpen: Boolean,
    private val managedDatabaseName: String?,
) : AutoCloseable {
    /**
     * Volatile so that the unlocked read in get sees a database published inside the synchronized
     * block.
     */
    @Volatile
    private var instance: PaymentValuationDatabase? = null

    /**
     * Takes a caller-supplied factory with no write-ahead-logging requirement and no participant
     * gate.
     */
    constructor(factory: PaymentValuationDatabaseFactory) : this(factory, requireWriteAheadLogging = false, verifyStoredDataOnOpen = true, managedDatabaseName = null)

    /**
     * Matches persistent() with the default name, including the gate.
     */
    constructor() : this(persistentFactory(DatabaseName), requireWriteAheadLogging = true, verifyStoredDataOnOpen = true, managedDatabaseName = DatabaseName)

    fun get(context: Context): PaymentValuationDatabase {
        // Fast path without the lock. The null check is repeated under the lock so two threads
        // cannot both create a database.
        instance?.let { return it }
        return synchronized(this) {
            // The block is invoked at once with () so that the null branch can run several
            // statements.
            instance ?: {
                // The open goes through WalletV2AdvancedPersistenceGate.withParticipantOpen when
                // managedDatabaseName is set. When it is null, createVerified is called directly.
                val created = managedDatabaseName?.let { name ->
                    WalletV2AdvancedPersistenceGate.withParticipantOpen(name) {
                        createVerified(context.applicationContext)
                    }
                } ?: createVerified(context.applicationContext)
                // Assigned only after verification succeeds, so a failed open leaves instance null
                // and the next get tries again.
                instance = created
                created
            }()
        }
    }

    /**
     * Holds the same lock as creation, so a close cannot interleave with an open in progress.
     */
    override fun close() = synchronized(this) {
        instance?.close()
        instance = null
    }

    private fun createVerified(context: Context): PaymentValuationDatabase {
        // Declared outside the try so the catch can close a database that was built but failed its
        // checks.
        var created: PaymentValuationDatabase? = null
        return try {
            val database = factory.create(context)
            created = database
            // Reading writableDatabase makes Room open the file, so the callbacks and health
            // checks run now rather than on first query.
            PaymentValuationDatabaseHealth.hardenAndCheck(
                database.openHelper.writableDatabase,
                requireWriteAheadLogging = requireWriteAheadLogging,
            )
            if (verifyStoredDataOnOpen) {
                // runBlocking keeps the calling thread waiting until verification on the IO
                // dispatcher finishes.
                runBlocking(Dispatchers.IO) { PaymentValuationStore(database).verifyAllStoredData() }
            }
            database
        } catch (throwable: Throwable) {
            // runCatching keeps a failing close from replacing the original error.
            runCatching { created?.close() }
            throw throwable.asPaymentValuationProviderFailure()
        }
    }

    companion object {
        const val DatabaseName = "alnemex-wallet-payment-valuation.db"
        const val BusyTimeoutMillis = 5_000L

        fun persistent(databaseName: String = DatabaseName): PaymentValuationDatabaseProvider {
            // A blank name fails as InvalidRequest and is not mapped to LocalStorage.
            if (databaseName.isBlank()) throw PaymentValuationStoreException(PaymentValuationStoreFailure.InvalidRequest)
            return PaymentValuationDatabaseProvider(
                factory = persistentFactory(databaseName),
                requireWriteAheadLogging = true,
                verifyStoredDataOnOpen = true,
                managedDatabaseName = databaseName.takeIf { it == DatabaseName },
            )
        }

        /**
         * Same as persistent but skips verifyAllStoredData. The preflight and health checks still
         * run.
         */
        internal fun persistentPresenceProbe(databaseName: String = DatabaseName): PaymentValuationDatabaseProvider {
            if (databaseName.isBlank()) throw PaymentValuationStoreException(PaymentValuationStoreFailure.InvalidRequest)
            return PaymentValuationDatabaseProvider(
                factory = persistentFactory(databaseName),
                requireWriteAheadLogging = true,
                verifyStoredDataOnOpen = false,
                managedDatabaseName = databaseName.takeIf { it == DatabaseName },
            )
        }

        /**
         * No write-ahead-logging requirement, no preflight and no gate. Main-thread queries are
         * allowed.
         */
        fun inMemory(): PaymentValuationDatabaseProvider = PaymentValuationDatabaseProvider(
            factory = { context: Context ->
                Room.inMemoryDatabaseBuilder(context.applicationContext, PaymentValuationDatabase::class.java)
                    .allowMainThreadQueries()
                    .addCallback(PaymentValuationDatabaseHealth.inMemoryCallback)
                    .build()
            },
            requireWriteAheadLogging = false,
            verifyStoredDataOnOpen = true,
            managedDatabaseName = null,
        )

        private fun persistentFactory(databaseName: String): PaymentValuationDatabaseFactory =
            PaymentValuationDatabaseFactory { context ->
                val appContext = context.applicationContext
                // Runs before Room is built, so Room never opens or migrates a file that fails
                // these checks.
                preflightExistingDatabase(appContext, databaseName)
                Room.databaseBuilder(appContext, PaymentValuationDatabase::class.java, databaseName)
                    .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .addCallback(PaymentValuationDatabaseHealth.persistentCallback)
                    .build()
            }

        private fun preflightExistingDatabase(context: Context, databaseName: String) {
            val databaseFile = context.getDatabasePath(databaseName)
            // A missing file passes, so Room can create a fresh database.
            if (!databaseFile.exists()) return
            try {
                // No-op error handler so that a corrupt file is reported instead of being deleted.
                val database = SQLiteDatabase.openDatabase(
                    databaseFile.path,
                    null,
                    SQLiteDatabase.OPEN_READONLY,
                ) { }
                database.use {
                    // Version 2 or higher gives UnsupportedSchema. Any other version except 1,
                    // such as 0 for an uninitialised file, gives LocalStorage.
                    if (it.version > 1) {
                        throw PaymentValuationStoreException(PaymentValuationStoreFailure.UnsupportedSchema)
                    }
                    if (it.version != 1) {
                        throw PaymentValuationStoreException(PaymentValuationStoreFailure.LocalStorage)
                    }
                    it.rawQuery("PRAGMA integrity_check", null).use { cursor -> requireIntegrityOk(cursor) }
                    // Any returned row is a foreign key violation.
                    it.rawQuery("PRAGMA foreign_key_check", null).use { cursor ->
                        if (cursor.moveToFirst()) throw PaymentValuationStoreException(PaymentValuationStoreFailure.LocalStorage)
                    }
                    // Collects user table names, leaving out SQLite's internal sqlite_ tables.
                    val tables = it.rawQuery(
                        "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'",
                        null,
                    ).use { cursor ->
                        buildSet {
                            while (cursor.moveToNext()) add(cursor.getString(0))
                        }
                    }
                    PaymentValuationDatabaseHealth.requireExpectedTables(tables)
                }
            } catch (throwable: Throwable) {
                // Keeps UnsupportedSchema and wraps everything else as LocalStorage.
                throw throwable.asPaymentValuationProviderFailure()
            }
        }
    }
}

/**
 * Walks the cause chain, so an UnsupportedSchema failure wrapped by another exception still
 * surfaces as is.
 */
private fun Throwable.asPaymentValuationProviderFailure(): PaymentValuationStoreException {
    var current: Throwable? = this
    while (current != null) {
        if (current is PaymentValuationStoreException && current.failure == PaymentValuationStoreFailure.UnsupportedSchema) {
            return current
        }
        current = current.cause
    }
    // For example, an SQLiteException becomes a LocalStorage failure with the SQLiteException as
    // its cause.
    return PaymentValuationStoreException(PaymentValuationStoreFailure.LocalStorage, this)
}

internal fun requireIntegrityOk(cursor: Cursor) {
    // Requires exactly one row reading "ok", with case ignored. An empty result or a second row,
    // such as a list of errors, fails.
    if (!cursor.moveToFirst() || !cursor.getString(0).equals("ok", ignoreCase = true) || cursor.moveToNext()) storageFailure()
}

/**
 * The Nothing return type lets callers use this in expression position.
 */
internal fun storageFailure(): Nothing {
    throw PaymentValuationStoreException(PaymentValuationStoreFailure.LocalStorage)
}
