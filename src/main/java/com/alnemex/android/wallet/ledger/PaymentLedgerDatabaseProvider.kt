package com.alnemex.android.wallet.ledger

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.RoomDatabase
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate

/**
 * Lazily opens, verifies and caches one ledger database using the application context.
 */
class PaymentLedgerDatabaseProvider private constructor(
    private val factory: PaymentLedgerDatabaseFactory,
    private val requireWriteAheadLogging: Boolean,
    private val managedDatabaseName: String?,
) : AutoCloseable {
    /**
     * This field is read without the lock on the fast path and written only inside
     * synchronized(this).
     */
    @Volatile private var instance: PaymentLedgerDatabase? = null

    /**
     * Custom factories get neither the WAL requirement nor the persistence gate.
     */
    constructor(factory: PaymentLedgerDatabaseFactory) : this(factory, false, null)

    constructor() : this(
        persistentFactory(DatabaseName),
        requireWriteAheadLogging = true,
        managedDatabaseName = DatabaseName,
    )

    fun get(context: Context): PaymentLedgerDatabase {
        instance?.let { return it }
        return synchronized(this) {
            // Checking again inside the lock means two threads that both missed the fast path
            // still create only one database.
            instance ?: run {
                val create = {
                    createVerified(context.applicationContext)
                }
                // The gate wraps creation only when there is a managed name; otherwise create runs
                // directly.
                val created = managedDatabaseName?.let {
                    WalletV2AdvancedPersistenceGate.withParticipantOpen(it, create)
                } ?: create()
                instance = created
                created
            }
        }
    }

    /** Closes the cached database, if any, and forgets it. */
    override fun close() {
        synchronized(this) {
            // After the reset, a later get() builds and checks a fresh database.
            instance?.close()
            instance = null
        }
    }

    /**
     * candidate lives outside the try so a database that was built but failed its checks can be
     * closed before the error is rethrown.
     */
    private fun createVerified(context: Context): PaymentLedgerDatabase {
        var candidate: PaymentLedgerDatabase? = null
        return try {
            candidate = factory.create(context)
            // Asking for writableDatabase forces the real open, which also fires the onOpen
            // callback. hardenAndCheck then runs again on the same connection.
            val database = candidate.openHelper.writableDatabase
            PaymentLedgerDatabaseHealth.hardenAndCheck(database, requireWriteAheadLogging)
            candidate
        } catch (throwable: Throwable) {
            // runCatching keeps an error from close from replacing the original failure.
            runCatching { candidate?.close() }
            throw throwable.paymentLedgerStoreException()
        }
    }

    companion object {
        const val DatabaseName = "alnemex-wallet-payment-ledger.db"

        /** Only the default name is opened through the persistence gate. */
        fun persistent(databaseName: String = DatabaseName): PaymentLedgerDatabaseProvider {
            // A blank name is rejected with InvalidRequest before any factory is built.
            if (databaseName.isBlank()) {
                throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.InvalidRequest)
            }
            return PaymentLedgerDatabaseProvider(
                factory = persistentFactory(databaseName),
                requireWriteAheadLogging = true,
                managedDatabaseName = databaseName.takeIf { it == DatabaseName },
            )
        }

        /** Creates a provider backed by an in-memory database that allows main-thread queries. */
        fun inMemory(): PaymentLedgerDatabaseProvider =
            PaymentLedgerDatabaseProvider(
                PaymentLedgerDatabaseFactory { context ->
                    Room.inMemoryDatabaseBuilder(
                        context.applicationContext,
                        PaymentLedgerDatabase::class.java,
                    ).allowMainThreadQueries()
                        .addCallback(PaymentLedgerDatabaseHealth.inMemoryCallback)
                        .build()
                },
                requireWriteAheadLogging = false,
                managedDatabaseName = null,
            )

        private fun persistentFactory(databaseName: String): PaymentLedgerDatabaseFactory =
            PaymentLedgerDatabaseFactory { context ->
                val applicationContext = context.applicationContext
                // The existing file is inspected before Room touches it.
                preflightExistingDatabase(applicationContext, databaseName)
                Room.databaseBuilder(
                    applicationContext,
                    PaymentLedgerDatabase::class.java,
                    databaseName,
                ).setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .addCallback(PaymentLedgerDatabaseHealth.persistentCallback)
                    .build()
            }

        private fun preflightExistingDatabase(context: Context, databaseName: String) {
            val databaseFile = context.getDatabasePath(databaseName)
            // When no file exists there is nothing to inspect, and Room creates a new one.
            if (!databaseFile.exists()) return
            runCatching {
                // The no-op DatabaseErrorHandler replaces Android's default one, which deletes a
                // corrupt file. A damaged ledger therefore stays on disk and the failure surfaces
                // as an exception.
                SQLiteDatabase.openDatabase(
                    databaseFile.path,
                    null,
                    SQLiteDatabase.OPEN_READONLY,
                    DatabaseErrorHandler { },
                ).use { rawDatabase ->
                    when {
                        // Only version 1 passes. Version 2 or higher gives UnsupportedSchema,
                        // while 0 or a negative value gives LocalStorage.
                        rawDatabase.version > 1 ->
                            throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.UnsupportedSchema)
                        rawDatabase.version != 1 ->
                            throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.LocalStorage)
                    }
                    // These are the same integrity and foreign-key rules as hardenAndCheck, run on
                    // the raw read-only connection.
                    rawDatabase.rawQuery("PRAGMA quick_check(1)", null).use { cursor ->
                        if (!cursor.moveToFirst() ||
                            !"ok".equals(cursor.getString(0), ignoreCase = true) ||
                            cursor.moveToNext()
                        ) {
                            throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.LocalStorage)
                        }
                    }
                    rawDatabase.rawQuery("PRAGMA foreign_key_check", null).use { cursor ->
                        if (cursor.moveToFirst()) {
                            throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.LocalStorage)
                        }
                    }
                }
            }.getOrElse { throwable -> throw throwable.paymentLedgerStoreException() }
        }
    }
}
