/*
 * Opens the journal database once per provider and hands out the same instance until close. Before
 * the first build it checks whether the database file or its WAL or shared-memory companions
 * already exist, and returns that flag together with the database. The production constructor and
 * the two test helpers differ only in factory, probe and name. After close, the next open builds
 * and probes again.
 */
package com.alnemex.android.wallet.programmablebackup

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.File

class ProgrammableBackupRestoreJournalDatabaseProvider private constructor(
    private val factory: ProgrammableBackupRestoreJournalDatabaseFactory,
    private val existedBeforeOpenProbe: (Context) -> Boolean,
) : AutoCloseable {
    constructor() : this(
        factory = persistentFactory(DatabaseName),
        existedBeforeOpenProbe = { context -> databaseArtifactsExist(context, DatabaseName) },
    )

    /**
     * Volatile so the unlocked read in open sees a fully published instance from another thread.
     */
    @Volatile
    private var opened: ProgrammableBackupRestoreJournalOpenedDatabase? = null

    fun open(context: Context): ProgrammableBackupRestoreJournalOpenedDatabase =
        opened ?: synchronized(this) {
            // Checked again under the lock so that two threads racing past the first read build
            // only one database.
            opened ?: run {
                // Keeps the cached database tied to the application context rather than to a
                // caller's shorter-lived one.
                val applicationContext = context.applicationContext
                // Probe before the factory runs so the result reflects the state prior to opening.
                val existedBeforeOpen = existedBeforeOpenProbe(applicationContext)
                ProgrammableBackupRestoreJournalOpenedDatabase(
                    factory.create(applicationContext),
                    existedBeforeOpen,
                ).also { opened = it }
            }
        }

    fun get(context: Context): ProgrammableBackupRestoreJournalDatabase =
        open(context).database

    override fun close() {
        synchronized(this) {
            // Closing without a prior open does nothing, because opened is still null.
            opened?.database?.close()
            opened = null
        }
    }

    companion object {
        const val DatabaseName = "alnemex-wallet-programmable-backup-restore-journal-v1.db"

        fun persistentForTesting(name: String): ProgrammableBackupRestoreJournalDatabaseProvider =
            ProgrammableBackupRestoreJournalDatabaseProvider(
                persistentFactory(name, allowMainThreadQueries = true),
                { context -> databaseArtifactsExist(context, name) },
            )

        /**
         * In-memory databases leave no files behind, so the probe always reports false.
         */
        fun inMemoryForTesting(): ProgrammableBackupRestoreJournalDatabaseProvider =
            ProgrammableBackupRestoreJournalDatabaseProvider(
                ProgrammableBackupRestoreJournalDatabaseFactory { context ->
                    Room.inMemoryDatabaseBuilder(
                        context.applicationContext,
                        ProgrammableBackupRestoreJournalDatabase::class.java,
                    ).setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                        .allowMainThreadQueries()
                        .addCallback(ProgrammableBackupRestoreJournalOpenCallback(false))
                        .build()
                },
                { false },
            )

        /**
         * Production builds leave main-thread queries off, so Room rejects them on the main
         * thread; only the test helper turns them on.
         */
        private fun persistentFactory(
            name: String,
            allowMainThreadQueries: Boolean = false,
        ): ProgrammableBackupRestoreJournalDatabaseFactory =
            ProgrammableBackupRestoreJournalDatabaseFactory { context ->
                Room.databaseBuilder(
                    context.applicationContext,
                    ProgrammableBackupRestoreJournalDatabase::class.java,
                    name,
                ).setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .apply { if (allowMainThreadQueries) allowMainThreadQueries() }
                    .addCallback(ProgrammableBackupRestoreJournalOpenCallback(true))
                    .build()
            }

        private fun databaseArtifactsExist(context: Context, name: String): Boolean {
            val database = context.getDatabasePath(name)
            // WAL mode keeps -wal and -shm files beside the main file, so any one of the three
            // counts as existing.
            return listOf(database, File("${database.path}-wal"), File("${database.path}-shm"))
                .any(File::exists)
        }
    }
}
