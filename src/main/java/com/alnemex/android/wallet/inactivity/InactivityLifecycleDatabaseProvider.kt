/*
 * Lazily opens one shared Room database for inactivity lifecycle data and closes it on request,
 * built by a factory that makes either a write-ahead-logged file database or, for tests, an
 * in-memory one. get returns the cached instance when one exists and otherwise creates it under
 * the lock; close releases it, so the next get builds a new one. When a managed name is set, the
 * open runs inside WalletV2AdvancedPersistenceGate.withParticipantOpen.
 */
package com.alnemex.android.wallet.inactivity

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate

internal class InactivityLifecycleDatabaseProvider(
    private val factory: InactivityLifecycleDatabaseFactory,
    private val managedDatabaseName: String?,
) : AutoCloseable {
    constructor(
        factory: InactivityLifecycleDatabaseFactory,
    ) : this(factory = factory, managedDatabaseName = null)

    constructor() : this(
        factory = persistentFactory(DatabaseName),
        managedDatabaseName = DatabaseName,
    )

    @Volatile
    private var instance: InactivityLifecycleDatabase? = null

    fun get(context: Context): InactivityLifecycleDatabase {
        // Fast path without locking; the second null check inside synchronized stops two threads
        // from both creating a database.
        instance?.let { return it }
        return synchronized(this) {
            instance ?: createInstance(context).also { instance = it }
        }
    }

    override fun close() {
        synchronized(this) {
            instance?.close()
            // Clearing the field lets a later get build a fresh database instead of returning a
            // closed one.
            instance = null
        }
    }

    private fun createInstance(context: Context): InactivityLifecycleDatabase {
        fun open(): InactivityLifecycleDatabase {
            var database: InactivityLifecycleDatabase? = null
            try {
                database = factory.create(context.applicationContext)
                if (managedDatabaseName != null) {
                    // Force the underlying database file open eagerly.
                    database.openHelper.writableDatabase
                }
                return database
            } catch (failure: Throwable) {
                // If the factory or the eager open fails, the partly built database is closed, and
                // a failure while closing is ignored so the original error is the one rethrown.
                runCatching { database?.close() }
                throw failure
            }
        }

        // With a managed name, the open goes through the gate; without one, as with the
        // factory-only constructor, it opens directly.
        return managedDatabaseName
            ?.let { name -> WalletV2AdvancedPersistenceGate.withParticipantOpen(name, ::open) }
            ?: open()
    }

    companion object {
        const val DatabaseName: String =
            "alnemex-wallet-inactivity-lifecycle-v1.db"

        fun persistentForTesting(name: String): InactivityLifecycleDatabaseProvider =
            InactivityLifecycleDatabaseProvider(
                factory = persistentFactory(name, allowMainThreadQueries = true),
                managedDatabaseName = name.takeIf { it == DatabaseName },
            )

        fun inMemoryForTesting(): InactivityLifecycleDatabaseProvider =
            InactivityLifecycleDatabaseProvider(
                factory = { context ->
                    Room.inMemoryDatabaseBuilder(
                        context.applicationContext,
                        InactivityLifecycleDatabase::class.java,
                    )
                        .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                        .allowMainThreadQueries()
                        .addCallback(ForeignKeyAndSchemaCallback(requireWal = false))
                        .build()
                },
            )

        private fun persistentFactory(
            name: String,
            allowMainThreadQueries: Boolean = false,
        ): InactivityLifecycleDatabaseFactory = InactivityLifecycleDatabaseFactory { context ->
            val builder = Room.databaseBuilder(
                context.applicationContext,
                InactivityLifecycleDatabase::class.java,
                name,
            )
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .addCallback(ForeignKeyAndSchemaCallback(requireWal = true))
            // Main-thread queries are allowed only when a caller asks for them, as the testing
            // factory does; the default constructor leaves them off.
            if (allowMainThreadQueries) builder.allowMainThreadQueries()
            builder.build()
        }
    }
}
