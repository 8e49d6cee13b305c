/*
 * Shares one pending-reveal store per database identity across the process, so concurrent requests
 * for the same identity share a single factory run. A mutex-guarded map holds a
 * CompletableDeferred per normalized identity. The first caller inserts it and runs the factory,
 * and later callers await it. If the factory fails, the entry is dropped so a later call retries.
 */
package com.alnemex.android.wallet.kns

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Process-scoped owner and coalescer for storage handles keyed by canonical database identity. */
class WalletKnsPendingRevealStoreRegistry {
    suspend fun persistentStore(
        context: Context,
        encryptionCodec: WalletKnsPendingRevealEncryptionCodec = WalletKnsAesGcmPendingRevealEncryptionCodec(AndroidKeystoreWalletKnsPendingRevealKeyProvider()),
        databaseName: String = "alnemex-wallet-kns-pending-reveal-v1.db"
    ): WalletKnsPendingRevealStore {
        // A blank name fails with the same CorruptRecord error that store raises for a blank
        // identity.
        if (databaseName.isBlank()) {
            throw WalletKnsPendingRevealRecoveryException(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
        }
        val applicationContext = context.applicationContext
        // Keys by canonical path, so names that resolve to the same file share one entry and one
        // open store.
        val databasePath = applicationContext.getDatabasePath(databaseName).canonicalFile.path
        return store(databasePath) {
            WalletKnsSqlitePendingRevealRecoveryStore.openPersistent(
                context = applicationContext,
                encryptionCodec = encryptionCodec,
                databaseName = databaseName
            )
        }
    }
    private val mutex = Mutex()
    private val entriesByDatabaseIdentity = mutableMapOf<String, Entry>()

    suspend fun store(
        databaseIdentity: String,
        factory: suspend () -> WalletKnsPendingRevealStore
    ): WalletKnsPendingRevealStore {
        val normalizedIdentity = databaseIdentity.trim()
        if (normalizedIdentity.isEmpty()) {
            throw WalletKnsPendingRevealRecoveryException(
                WalletKnsPendingRevealRecoveryFailure.CorruptRecord
            )
        }
        // Only the caller that registers the deferred runs the factory; others await it.
        var createdHere = false
        val editor = mutex.withLock {
            val existing = entriesByDatabaseIdentity[normalizedIdentity]
            if (existing != null) {
                existing.store
            } else {
                createdHere = true
                CompletableDeferred<WalletKnsPendingRevealStore>().also { created ->
                    entriesByDatabaseIdentity[normalizedIdentity] = Entry(created)
                }
            }
        }
        // Waiters receive the same store, or await rethrows the factory's exception.
        if (!createdHere) return editor.await()
        try {
            // The factory runs without holding the mutex, so a slow open does not block lookups
            // for other identities.
            editor.complete(factory())
        } catch (failure: Throwable) {
            editor.completeExceptionally(failure)
            mutex.withLock {
                // Removes the entry only if it is still this deferred, leaving any newer
                // registration intact.
                if (entriesByDatabaseIdentity[normalizedIdentity]?.store === editor) {
                    entriesByDatabaseIdentity.remove(normalizedIdentity)
                }
            }
            throw failure
        }
        return editor.await()
    }

    private data class Entry(
        val store: CompletableDeferred<WalletKnsPendingRevealStore>
    )

    companion object {
        /**
         * Separate registry instances keep separate maps and do not coalesce with each other.
         */
        val shared: WalletKnsPendingRevealStoreRegistry = WalletKnsPendingRevealStoreRegistry()
    }
}
