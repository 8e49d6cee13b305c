/*
 * Lazily builds one Room identity database per provider, caches it under double-checked locking on
 * the provider itself, and drops it on close. Only the no-argument constructor sets a managed
 * name, which routes creation through the persistence gate and forces a writable open. The
 * factory-only constructor, used by inMemory, skips both. The companion's migrations take a
 * version 1 file to version 4, each step adding one table with its indexes, tied by cascading
 * foreign keys to wallet_identity_contacts.
 */
package com.alnemex.android.wallet.identity

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate

/**
 * Provider for the identity database.
 *
 * The database is created lazily on first access and cached; [close] releases it.
 */
class WalletIdentityDatabaseProvider(
    private val factory: WalletIdentityDatabaseFactory,
    private val managedDatabaseName: String?,
) : AutoCloseable {
    /**
     * Volatile so the unlocked first read in get sees an instance fully published inside the lock.
     */
    @Volatile
    private var instance: WalletIdentityDatabase? = null

    /**
     * Leaves managedDatabaseName null, so get neither consults the persistence gate nor forces a
     * writable open.
     */
    constructor(factory: WalletIdentityDatabaseFactory) : this(
        factory = factory,
        managedDatabaseName = null,
    )

    constructor() : this(persistentFactory, DatabaseName)

    // A managed database is opened eagerly through the persistence gate; if the gate
    // yields nothing, it is created directly.
    internal fun get(context: Context): WalletIdentityDatabase =
        instance ?: synchronized(this) {
            // Second check inside the lock: a thread that waited while another created the
            // database returns that one instead of building a duplicate.
            instance ?: run {
                val createAndOpen = {
                    var created: WalletIdentityDatabase? = null
                    try {
                        // The database is recorded before the writable open so that, if opening or
                        // migrating throws, the catch can close the half-built instance.
                        factory.create(context.applicationContext).also { database ->
                            created = database
                            if (managedDatabaseName != null) {
                                // Touching writableDatabase makes Room open the file and run any
                                // pending migrations now, not on the first query.
                                database.openHelper.writableDatabase
                            }
                        }
                    } catch (failure: Throwable) {
                        // Close errors are swallowed so the caller sees the original failure,
                        // rethrown unchanged.
                        runCatching { created?.close() }
                        throw failure
                    }
                }
                // When managedDatabaseName is null the gate is never called; a null result from
                // the gate falls through to calling createAndOpen directly.
                val created = managedDatabaseName
                    ?.let { WalletV2AdvancedPersistenceGate.withParticipantOpen(it, createAndOpen) }
                    ?: createAndOpen()
                // Assigned only after a successful create, still inside the lock, so a failure
                // leaves nothing cached and a later get retries.
                instance = created
                created
            }
        }

    /**
     * Takes the same lock as get, so close cannot interleave with creation; the next get then
     * builds a fresh database.
     */
    override fun close() {
        synchronized(this) {
            instance?.close()
            instance = null
        }
    }

    companion object {
        /**
         * Passed to Room by the persistent factory and used as the managed name by the no-argument
         * constructor.
         */
        const val DatabaseName = "alnemex-wallet-identity-v1.db"

        /**
         * Write-ahead logging lets reads run alongside a write; the migration list must cover
         * every step from any existing file version, or Room fails when opening an older file.
         */
        private val persistentFactory = WalletIdentityDatabaseFactory { context ->
            Room.databaseBuilder(
                context.applicationContext,
                WalletIdentityDatabase::class.java,
                DatabaseName,
            )
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .addMigrations(
                    Migration1To2,
                    Migration2To3,
                    Migration3To4,
                )
                .build()
        }

        /**
         * Adds the delivery table; deleting a contact cascades to its deliveries.
         */
        val Migration1To2: Migration = object : Migration(1, 2) {
            override fun migrate(
                database: SupportSQLiteDatabase,
            ) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `wallet_identity_deliveries` (
                        `deliveryPacketId` TEXT NOT NULL,
                        `stableContactId` TEXT NOT NULL,
                        `rotationId` TEXT NOT NULL,
                        `sequence` INTEGER NOT NULL,
                        `network` TEXT NOT NULL,
                        `recipientAddress` TEXT NOT NULL,
                        `recipientPublicKeyHex` TEXT NOT NULL,
                        `packetDigestHex` TEXT NOT NULL,
                        `expiresAtMillis` INTEGER NOT NULL,
                        `state` TEXT NOT NULL,
                        `attemptCount` INTEGER NOT NULL,
                        `nextAttemptAtMillis` INTEGER NOT NULL,
                        `acknowledgedAtMillis` INTEGER,
                        `createdAtMillis` INTEGER NOT NULL,
                        `updatedAtMillis` INTEGER NOT NULL,
                        PRIMARY KEY(`deliveryPacketId`),
                        FOREIGN KEY(`stableContactId`)
                            REFERENCES `wallet_identity_contacts`(`stableContactId`)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent(),
                )
                // Unique, so a contact holds at most one delivery row per rotationId.
                database.execSQL(
                    """
                    CREATE UNIQUE INDEX IF NOT EXISTS
                        `index_wallet_identity_deliveries_stableContactId_rotationId`
                    ON `wallet_identity_deliveries` (`stableContactId`, `rotationId`)
                    """.trimIndent(),
                )
                // Leads with state, so lookups filtering by state and then ranging on
                // nextAttemptAtMillis can use it.
                database.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS
                        `index_wallet_identity_deliveries_state_nextAttemptAtMillis_expiresAtMillis_deliveryPacketId`
                    ON `wallet_identity_deliveries` (
                        `state`, `nextAttemptAtMillis`, `expiresAtMillis`, `deliveryPacketId`
                    )
                    """.trimIndent(),
                )
            }
        }

        /**
         * The primary key allows one binding per contact and the unique index below one contact
         * per peer address; the CHECKs reject, for example, a peerAddress of 'AbC' or a
         * boundAtMillis of 0.
         */
        val Migration2To3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `wallet_identity_chat_bindings` (
                        `stableContactId` TEXT NOT NULL,
                        `peerAddress` TEXT NOT NULL,
                        `boundAtMillis` INTEGER NOT NULL,
                        PRIMARY KEY(`stableContactId`),
                        FOREIGN KEY(`stableContactId`)
                            REFERENCES `wallet_identity_contacts`(`stableContactId`)
                            ON UPDATE NO ACTION ON DELETE CASCADE,
                        CHECK(`peerAddress` = lower(`peerAddress`)),
                        CHECK(`boundAtMillis` > 0)
                    )
                    """.trimIndent(),
                )
                database.execSQL(
                    """
                    CREATE UNIQUE INDEX IF NOT EXISTS
                        `index_wallet_identity_chat_bindings_peerAddress`
                    ON `wallet_identity_chat_bindings` (`peerAddress`)
                    """.trimIndent(),
                )
            }
        }

        /**
         * The composite key lets one contact sit under many wallet roots and one root hold many
         * contacts, but never repeats a pair.
         */
        val Migration3To4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `wallet_identity_backup_owners` (
                        `stableContactId` TEXT NOT NULL,
                        `walletRootId` TEXT NOT NULL,
                        `network` TEXT NOT NULL,
                        PRIMARY KEY(`walletRootId`, `stableContactId`),
                        FOREIGN KEY(`stableContactId`)
                            REFERENCES `wallet_identity_contacts`(`stableContactId`)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent(),
                )
                // Indexes the foreign-key column so cascading deletes from contacts and
                // per-contact lookups need not scan the table.
                database.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS
                        `index_wallet_identity_backup_owners_stableContactId`
                    ON `wallet_identity_backup_owners` (`stableContactId`)
                    """.trimIndent(),
                )
                // The primary key leads with walletRootId, so lookups led by network need this
                // separate index.
                database.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS
                        `index_wallet_identity_backup_owners_network_walletRootId`
                    ON `wallet_identity_backup_owners` (`network`, `walletRootId`)
                    """.trimIndent(),
                )
            }
        }

        /**
         * Uses the factory-only constructor, so nothing is written to disk, no writable open is
         * forced, main-thread queries are allowed, and no migrations are registered.
         */
        fun inMemory(): WalletIdentityDatabaseProvider =
            WalletIdentityDatabaseProvider(
                WalletIdentityDatabaseFactory { context ->
                    Room.inMemoryDatabaseBuilder(
                        context.applicationContext,
                        WalletIdentityDatabase::class.java,
                    ).allowMainThreadQueries().build()
                },
            )
    }
}
