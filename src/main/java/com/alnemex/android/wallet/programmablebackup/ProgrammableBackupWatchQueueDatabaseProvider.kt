/*
 * Opens the watch queue database at most once per provider, and caches it together with a flag
 * saying whether database files existed before that open. Later open calls return the cached
 * wrapper until close, and the next open after close builds a fresh database. The no-argument
 * constructor uses the fixed file name, WAL journaling, the 1-to-2 migration and an open callback
 * that requires WAL. The test providers swap in a named file with main-thread queries allowed, or
 * an in-memory database whose probe always reports no files.
 */
package com.alnemex.android.wallet.programmablebackup

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.File

/**
 * The constructor is private, so instances come only from the no-argument constructor or the
 * companion's test builders.
 */
class ProgrammableBackupWatchQueueDatabaseProvider private constructor(
    private val factory: ProgrammableBackupWatchQueueDatabaseFactory,
    private val artifactProbe: (Context) -> Boolean,
) : AutoCloseable {
    // Contention is limited to this opener check and open/close transitions.
    @Volatile
    private var opened: ProgrammableBackupWatchQueueOpenedDatabase? = null

    constructor() : this(
        persistentFactory(DatabaseName),
        { context -> context.databaseArtifactsExist(DatabaseName) },
    )

    // Probes for existing database files before the first open.
    fun open(context: Context): ProgrammableBackupWatchQueueOpenedDatabase {
        // Fast path without the lock. The second check under the lock stops two threads that both
        // saw null from creating two databases.
        val current = opened
        if (current != null) {
            return current
        }
        return synchronized(this) {
            opened ?: run {
                // The application context is used for the probe and the build, so the cached
                // database does not keep the caller's context alive.
                val applicationContext = context.applicationContext
                // The probe runs before factory.create, so files created by this open do not
                // affect the answer.
                val hadPriorWatchQueueArtifacts = artifactProbe(applicationContext)
                ProgrammableBackupWatchQueueOpenedDatabase(
                    database = factory.create(applicationContext),
                    artifactsExistedBeforeOpen = hadPriorWatchQueueArtifacts,
                ).also { opened = it }
            }
        }
    }

    /**
     * Under the same lock as open. Calling close again does nothing once opened is null, and a
     * later open creates a new database.
     */
    override fun close() {
        synchronized(this) {
            opened?.database?.close()
            opened = null
        }
    }

    companion object {
        /**
         * The same name goes to both the builder and the file probe, so both look at the same
         * path.
         */
        const val DatabaseName = "alnemex-wallet-programmable-backup-watch-queue-v1.db"

        /**
         * Same on-disk setup as production, including migration and WAL check, but the name is
         * chosen by the caller and main-thread queries are allowed.
         */
        fun persistentForTesting(name: String): ProgrammableBackupWatchQueueDatabaseProvider =
            ProgrammableBackupWatchQueueDatabaseProvider(
                factory = persistentFactory(name, allowMainThreadQueries = true),
                artifactProbe = { context -> context.databaseArtifactsExist(name) },
            )

        /**
         * An in-memory database has no file to migrate or find, so no migration is added and the
         * probe always returns false.
         */
        fun inMemoryForTesting(): ProgrammableBackupWatchQueueDatabaseProvider =
            ProgrammableBackupWatchQueueDatabaseProvider(
                factory = ProgrammableBackupWatchQueueDatabaseFactory { context ->
                    val applicationContext = context.applicationContext
                    Room.inMemoryDatabaseBuilder(
                        applicationContext,
                        ProgrammableBackupWatchQueueDatabase::class.java,
                    )
                        .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                        .allowMainThreadQueries()
                        .addCallback(ProgrammableBackupWatchQueueOpenCallback(requireWal = false))
                        .build()
                },
                artifactProbe = { false },
            )

        /**
         * Main-thread queries stay off unless a caller passes true, as only persistentForTesting
         * does.
         */
        private fun persistentFactory(
            name: String,
            allowMainThreadQueries: Boolean = false,
        ): ProgrammableBackupWatchQueueDatabaseFactory =
            ProgrammableBackupWatchQueueDatabaseFactory { context ->
                val applicationContext = context.applicationContext
                Room.databaseBuilder(
                    applicationContext,
                    ProgrammableBackupWatchQueueDatabase::class.java,
                    name,
                )
                    .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .addMigrations(ProgrammableBackupWatchQueueMigration1To2)
                    .addCallback(ProgrammableBackupWatchQueueOpenCallback(requireWal = true))
                    .also { builder ->
                        if (allowMainThreadQueries) {
                            builder.allowMainThreadQueries()
                        }
                    }
                    .build()
            }

        /**
         * Checks the main file and its -wal and -shm side files; any one is enough. For example, a
         * leftover -wal with no main file still returns true.
         */
        private fun Context.databaseArtifactsExist(name: String): Boolean {
            val database = getDatabasePath(name)
            return listOf(database, File("${database.path}-wal"), File("${database.path}-shm"))
                .any { file -> file.exists() }
        }
    }
}
