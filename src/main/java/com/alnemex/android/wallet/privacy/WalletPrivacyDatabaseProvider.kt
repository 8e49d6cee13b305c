/*
 * Lazily opens one WalletPrivacyDatabase per provider and returns that same instance until close
 * releases it. get uses double-checked locking on the volatile field, so concurrent first callers
 * trigger only one factory call. close takes the same lock, closes the database and clears the
 * field, so a later get builds a fresh one. The default factory opens a named on-disk Room
 * database with write-ahead logging. inMemory opens a non-persistent database that allows
 * main-thread queries.
 */
package com.alnemex.android.wallet.privacy

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

class WalletPrivacyDatabaseProvider(
    private val factory: WalletPrivacyDatabaseFactory = persistentFactory,
) : AutoCloseable {
    @Volatile
    private var instance: WalletPrivacyDatabase? = null

    fun get(context: Context): WalletPrivacyDatabase =
        instance ?: synchronized(this) {
            // Only the application context reaches the factory, so the cached database never keeps
            // a caller's shorter-lived context.
            instance ?: factory.create(context.applicationContext).also { instance = it }
        }

    override fun close() {
        synchronized(this) {
            instance?.close()
            instance = null
        }
    }

    companion object {
        const val DatabaseName = "alnemex-wallet-privacy.db"

        private val persistentFactory: WalletPrivacyDatabaseFactory =
            WalletPrivacyDatabaseFactory { context ->
                Room.databaseBuilder(
                    context.applicationContext,
                    WalletPrivacyDatabase::class.java,
                    DatabaseName,
                ).setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING).build()
            }

        fun inMemory(): WalletPrivacyDatabaseProvider =
            WalletPrivacyDatabaseProvider {
                Room.inMemoryDatabaseBuilder(
                    it.applicationContext,
                    WalletPrivacyDatabase::class.java,
                ).allowMainThreadQueries().build()
            }
    }
}
