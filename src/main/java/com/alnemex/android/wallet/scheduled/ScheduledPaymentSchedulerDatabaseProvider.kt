/*
 * Lazily builds one scheduled-payment Room database and caches it, using double-checked locking on
 * a volatile field so get can be called from any thread. The factory decides whether storage is in
 * memory or on disk. When a managed name is set, creation runs through the persistence gate and
 * the database is opened at once. close drops the handle, so a later get builds a new one.
 */
package com.alnemex.android.wallet.scheduled

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate

/**
 * Owns at most one database handle. Consumers use the instance returned
 * by [get].
 */
@Suppress("MemberVisibilityCanBePrivate", "UNUSED", "unused")
class ScheduledPaymentSchedulerDatabaseProvider(
    private val factory: ScheduledPaymentSchedulerDatabaseFactory,
    private val managedDatabaseName: String?
) : AutoCloseable {
    /**
     * Read without the lock on the fast path in get; volatile makes a handle assigned inside
     * synchronized visible to those readers.
     */
    @Volatile
    private var instance: ScheduledPaymentSchedulerDatabase? = null

    constructor(factory: ScheduledPaymentSchedulerDatabaseFactory) : this(factory, null)

    constructor() : this(
        factory = persistentFactory(DatabaseName),
        managedDatabaseName = DatabaseName
    )

    fun get(context: Context): ScheduledPaymentSchedulerDatabase {
        instance?.let { return it }
        return synchronized(this) {
            // Checks again under the lock, so two threads that both miss the fast path still build
            // only one database.
            instance ?: run {
                fun build(): ScheduledPaymentSchedulerDatabase {
                    var database: ScheduledPaymentSchedulerDatabase? = null
                    return try {
                        database = factory.create(context.applicationContext)
                        managedDatabaseName?.also {
                            // Room opens lazily, so touching the writable database forces the file
                            // open now and any failure lands in this catch.
                            database.openHelper.writableDatabase
                        }
                        database
                    } catch (throwable: Throwable) {
                        // Best-effort cleanup; the original failure is rethrown.
                        runCatching {
                            database?.close()
                        }
                        throw throwable
                    }
                }
                // Only managed names go through the gate. The in-memory provider has a null name,
                // so it calls build() directly.
                val created = managedDatabaseName?.let { name ->
                    WalletV2AdvancedPersistenceGate.withParticipantOpen(name, ::build)
                } ?: build()
                // Assigned only after a successful build, so a failed attempt leaves instance null
                // and the next get retries.
                instance = created
                created
            }
        }
    }

    override fun close() {
        synchronized(this) {
            // Uses the same lock as get, so a close cannot interleave with a build.
            instance?.close()
            instance = null
        }
    }

    companion object {
        const val DatabaseName = "alnemex-wallet-scheduled-payments-v1.db"

        fun inMemory(): ScheduledPaymentSchedulerDatabaseProvider =
            ScheduledPaymentSchedulerDatabaseProvider(
                ScheduledPaymentSchedulerDatabaseFactory { context ->
                    Room.inMemoryDatabaseBuilder(
                        context.applicationContext,
                        ScheduledPaymentSchedulerDatabase::class.java
                    ).allowMainThreadQueries().build()
                }
            )

        fun persistentForTesting(name: String): ScheduledPaymentSchedulerDatabaseProvider {
            return ScheduledPaymentSchedulerDatabaseProvider(
                factory = persistentFactory(name, allowMainThreadQueries = true),
                managedDatabaseName = name.takeIf { it == DatabaseName }
            )
        }

        private fun persistentFactory(
            name: String,
            allowMainThreadQueries: Boolean = false
        ): ScheduledPaymentSchedulerDatabaseFactory =
            ScheduledPaymentSchedulerDatabaseFactory { context ->
                Room.databaseBuilder(
                    context.applicationContext,
                    ScheduledPaymentSchedulerDatabase::class.java,
                    name
                ).apply {
                    setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    if (allowMainThreadQueries) {
                        allowMainThreadQueries()
                    }
                }.build()
            }
    }
}
