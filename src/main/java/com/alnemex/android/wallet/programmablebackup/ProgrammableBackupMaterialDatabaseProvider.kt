/*
 * Lazily opens and caches one Room database per provider, wrapped with a flag telling whether its
 * files existed before this open. The public constructor targets the production file and routes
 * the open through WalletV2AdvancedPersistenceGate. The testing factories build either a named
 * file, gated only when its name matches production, or an in-memory database. open and close
 * synchronize on the provider, so the first open after close builds a fresh database.
 */
package com.alnemex.android.wallet.programmablebackup

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate
import java.io.File

class ProgrammableBackupMaterialDatabaseProvider private constructor(
    private val factory: ProgrammableBackupMaterialDatabaseFactory,
    private val artifactProbe: (Context) -> Boolean,
    private val managedDatabaseName: String?,
) : AutoCloseable {
    /**
     * Production wiring: the persistent builder, the file probe and gate participation all use the
     * contract's database name.
     */
    constructor() : this(
        persistentFactory(ProgrammableBackupMaterialDatabaseContract.DatabaseName),
        { context ->
            databaseArtifactsExist(context, ProgrammableBackupMaterialDatabaseContract.DatabaseName)
        },
        ProgrammableBackupMaterialDatabaseContract.DatabaseName,
    )

    /**
     * Volatile so the unlocked fast path in open sees a database that another thread has
     * published.
     */
    @Volatile
    private var opened: ProgrammableBackupMaterialOpenedDatabase? = null

    /**
     * Only checks the files on disk; it neither opens nor creates the database.
     */
    fun artifactsExist(context: Context): Boolean =
        artifactProbe(context.applicationContext)

    /**
     * Double-checked: returns the cached instance without locking, and only one thread builds it
     * under the lock.
     */
    fun open(context: Context): ProgrammableBackupMaterialOpenedDatabase {
        opened?.let { return it }
        synchronized(this) {
            return opened ?: createOpened(context).also { opened = it }
        }
    }

    private fun createOpened(context: Context): ProgrammableBackupMaterialOpenedDatabase {
        val applicationContext = context.applicationContext
        val managed = managedDatabaseName
        // Probes before building, because opening creates the file and would otherwise make every
        // open look like an existing database.
        val create = {
            val existed = artifactProbe(applicationContext)
            var created: ProgrammableBackupMaterialDatabase? = null
            try {
                val database = factory.create(applicationContext)
                created = database
                // Room opens lazily; forcing the writable connection here makes the file, and its
                // open callback, open inside the gate.
                if (managed != null) database.openHelper.writableDatabase
                ProgrammableBackupMaterialOpenedDatabase(database, existed)
            } catch (throwable: Throwable) {
                // Closes a partly built database and swallows any close error, so the original
                // failure is the one rethrown.
                runCatching { created?.close() }
                throw throwable
            }
        }
        // Opens directly when the database is unmanaged or the persistence gate yields no result.
        return managed?.let { WalletV2AdvancedPersistenceGate.withParticipantOpen(it, create) } ?: create()
    }

    fun get(context: Context): ProgrammableBackupMaterialDatabase =
        open(context).database

    /**
     * Clearing the cache makes a later open create a new instance instead of returning a closed
     * one.
     */
    override fun close() {
        synchronized(this) {
            opened?.database?.close()
            opened = null
        }
    }

    companion object {
        const val DatabaseName: String = "alnemex-wallet-programmable-backup-material-v1.db"

        /**
         * Joins the gate only when the name equals the production name; any other name opens
         * directly.
         */
        fun persistentForTesting(name: String): ProgrammableBackupMaterialDatabaseProvider =
            ProgrammableBackupMaterialDatabaseProvider(
                persistentFactory(name, allowMainThreadQueriesForTesting = true),
                { context -> databaseArtifactsExist(context, name) },
                name.takeIf { it == ProgrammableBackupMaterialDatabaseContract.DatabaseName },
            )

        /**
         * No file backs it, so the probe is always false; it passes requireWal = false to the open
         * callback, unlike the persistent builder.
         */
        fun inMemoryForTesting(): ProgrammableBackupMaterialDatabaseProvider =
            ProgrammableBackupMaterialDatabaseProvider(
                {
                    Room.inMemoryDatabaseBuilder(
                        context = it.applicationContext,
                        klass = ProgrammableBackupMaterialDatabase::class.java,
                    )
                        .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                        .allowMainThreadQueries()
                        .addCallback(ProgrammableBackupMaterialOpenCallback(requireWal = false))
                        .build()
                },
                { false },
                null,
            )

        private fun persistentFactory(
            name: String,
            allowMainThreadQueriesForTesting: Boolean = false,
        ): ProgrammableBackupMaterialDatabaseFactory =
            ProgrammableBackupMaterialDatabaseFactory { context ->
                val builder = Room.databaseBuilder(
                    context = context.applicationContext,
                    klass = ProgrammableBackupMaterialDatabase::class.java,
                    name = name,
                )
                    .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .addCallback(ProgrammableBackupMaterialOpenCallback(requireWal = true))
                if (allowMainThreadQueriesForTesting) builder.allowMainThreadQueries()
                builder.build()
            }

        /**
         * True if any of the main file, -wal or -shm exists, so a leftover -wal file alone still
         * counts as existing.
         */
        private fun databaseArtifactsExist(
            context: Context,
            databaseName: String,
        ): Boolean {
            val databasePath = context.getDatabasePath(databaseName)
            return listOf(
                databasePath,
                File(databasePath.path + "-wal"),
                File(databasePath.path + "-shm"),
            ).any { it.exists() }
        }
    }
}
