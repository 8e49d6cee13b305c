/*
 * Opens one cache database per provider on the first get and returns it until close. get reads the
 * volatile field without locking, then re-checks under the lock so concurrent first callers share
 * one instance. close shuts and clears the instance under the same lock, so a later get builds a
 * new one. The default constructor opens the named file with both migrations.
 */
package com.alnemex.android.wallet.balance

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class WalletBalanceCacheDatabaseProvider internal constructor(
    private val factory: WalletBalanceCacheDatabaseFactory,
) : AutoCloseable {
    constructor() : this(persistentFactory)

    @Volatile
    private var instance: WalletBalanceCacheDatabase? = null

    fun get(context: Context): WalletBalanceCacheDatabase {
        instance?.let { return it }
        return synchronized(this) {
            // Passes the application context so the cached instance does not hold the caller's
            // Context.
            instance ?: factory.create(context.applicationContext).also { instance = it }
        }
    }

    override fun close() {
        synchronized(this) {
            instance?.close()
            instance = null
        }
    }

    companion object {
        const val DatabaseName = "alnemex-wallet-balance-cache.db"

        private val persistentFactory = WalletBalanceCacheDatabaseFactory { context ->
            Room.databaseBuilder(
                context.applicationContext,
                WalletBalanceCacheDatabase::class.java,
                DatabaseName,
            ).addMigrations(Migration1To2, Migration2To3).build()
        }

        /**
         * Adds nullable lastSourceId, and existing rows get null.
         */
        internal val Migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "ALTER TABLE wallet_balance_address_snapshots ADD COLUMN lastSourceId TEXT",
                )
            }
        }

        internal val Migration2To3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite requires a default when adding a NOT NULL column, so every existing UTXO
                // row gets spendClass 'unknown'.
                database.execSQL(
                    "ALTER TABLE wallet_utxo_cache ADD COLUMN spendClass TEXT NOT NULL DEFAULT 'unknown'",
                )
                // Resets lastSuccessAtMillis to 0 for successful snapshots with an 'unknown' UTXO.
                // The previous statement set every existing UTXO to 'unknown', so this covers each
                // such snapshot with any cached UTXO. Snapshots with no UTXOs, or with a null
                // value, keep what they had.
                database.execSQL(
                    """
                    UPDATE wallet_balance_address_snapshots
                    SET lastSuccessAtMillis = 0
                    WHERE lastSuccessAtMillis IS NOT NULL
                      AND EXISTS (
                        SELECT 1 FROM wallet_utxo_cache
                        WHERE wallet_utxo_cache.walletRootId =
                              wallet_balance_address_snapshots.walletRootId
                          AND wallet_utxo_cache.address =
                              wallet_balance_address_snapshots.address
                          AND wallet_utxo_cache.spendClass = 'unknown'
                      )
                    """.trimIndent(),
                )
            }
        }

        /**
         * Each call returns a new provider whose database lives only in memory until close and
         * allows main-thread queries.
         */
        fun inMemory(): WalletBalanceCacheDatabaseProvider =
            WalletBalanceCacheDatabaseProvider { context ->
                Room.inMemoryDatabaseBuilder(
                    context.applicationContext,
                    WalletBalanceCacheDatabase::class.java,
                ).allowMainThreadQueries().build()
            }
    }
}
