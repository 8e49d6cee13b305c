/*
 * Lazily opens one Room database per provider and pairs it with a flag that says whether its files
 * existed before that open. The injected factory builds the database, and the injected probe
 * inspects the files. The public constructor fixes the production file name, while the test
 * factories use a caller-chosen name or memory only. The opened result is cached until close
 * releases it.
 */
package com.alnemex.android.wallet

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.File

internal class GuardedMainnetHighWaterDatabaseProvider private constructor(
    private val factory: (Context) -> GuardedMainnetHighWaterDatabase,
    private val artifactProbe: (Context) -> Boolean,
) : AutoCloseable {
    /**
     * Volatile so the unlocked first read in open sees a fully built value; it is written only
     * under the lock.
     */
    @Volatile
    private var opened: GuardedMainnetHighWaterOpenedDatabase? = null

    constructor() : this(
        factory = persistentFactory("wallet-guarded-mainnet-high-water-v1.db"),
        artifactProbe = {
            databaseArtifactsExist(it, "wallet-guarded-mainnet-high-water-v1.db")
        },
    )

    fun open(context: Context): GuardedMainnetHighWaterOpenedDatabase =
        opened ?: synchronized(this) {
            opened ?: run {
                val applicationContext = context.applicationContext
                // Probe the artifacts before the factory builds the database.
                val artifactPresent = artifactProbe(applicationContext)
                GuardedMainnetHighWaterOpenedDatabase(
                    database = factory(applicationContext),
                    artifactPresent = artifactPresent,
                ).also { opened = it }
            }
        }

    override fun close() {
        // The reference is cleared under the same lock, so a later open probes and builds again
        // instead of returning a closed database.
        synchronized(this) {
            opened?.database?.close()
            opened = null
        }
    }

    companion object {
        fun persistentForTesting(name: String): GuardedMainnetHighWaterDatabaseProvider {
            // This limits names to 1 to 120 letters, digits, '_', '.' or '-', so no path separator
            // reaches getDatabasePath; any other name makes require throw
            // IllegalArgumentException.
            require(name.matches(Regex("[A-Za-z0-9_.-]{1,120}")))
            return GuardedMainnetHighWaterDatabaseProvider(
                factory = persistentFactory(name, allowMainThreadQueries = true),
                artifactProbe = { databaseArtifactsExist(it, name) },
            )
        }

        /**
         * The probe is always false because an in-memory database leaves no files.
         */
        fun inMemoryForTesting(): GuardedMainnetHighWaterDatabaseProvider =
            GuardedMainnetHighWaterDatabaseProvider(
                factory = { context ->
                    Room.inMemoryDatabaseBuilder(
                        context.applicationContext,
                        GuardedMainnetHighWaterDatabase::class.java,
                    )
                        .allowMainThreadQueries()
                        .addCallback(GuardedMainnetHighWaterDatabaseCallback())
                        .build()
                },
                artifactProbe = { false },
            )

        /**
         * Checks the database file and its -wal, -shm and -journal siblings. It throws
         * CapacityExceeded if any existing one is not a regular file or is longer than 262,144
         * bytes, and otherwise returns whether at least one exists. For example, a lone 4,096-byte
         * -wal file gives true.
         */
        internal fun databaseArtifactsExist(context: Context, name: String): Boolean {
            val database = context.getDatabasePath(name).absolutePath
            val artifacts = listOf(
                database,
                "$database-wal",
                "$database-shm",
                "$database-journal",
            ).map(::File)
            val present = artifacts.filter(File::exists)
            // Every existing artifact must be a regular file of at most 256 KiB.
            for (artifact in present) {
                if (!artifact.isFile || artifact.length() !in 0L..262_144L) {
                    guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CapacityExceeded)
                }
            }
            return artifacts.any(File::exists)
        }

        /**
         * Every builder uses write-ahead logging, and SQLite then keeps the -wal and -shm files
         * that the probe checks; main-thread queries are allowed only in the test variant.
         */
        private fun persistentFactory(
            name: String,
            allowMainThreadQueries: Boolean = false,
        ): (Context) -> GuardedMainnetHighWaterDatabase = { context ->
            Room.databaseBuilder(
                context.applicationContext,
                GuardedMainnetHighWaterDatabase::class.java,
                name,
            )
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .apply { if (allowMainThreadQueries) allowMainThreadQueries() }
                .addCallback(GuardedMainnetHighWaterDatabaseCallback())
                .build()
        }
    }
}
