package com.alnemex.android.growth

import android.content.Context
import com.alnemex.android.backup.AlneMexBackupPassphraseStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thin Android adapter over the same passphrase store used by local identity backups.
 *
 * It adds no cache or persistence layer: the store remains the source of truth. This class
 * performs no crypto and never writes passphrases to logs; errors are propagated unchanged.
 */
class AndroidGrowthIdentityBackupPassphrasePort(context: Context) :
    GrowthIdentityBackupPassphrasePort,
    GrowthIdentityBackupSavedPassphrasePort {
    /**
     * Holding the application context keeps the caller's Activity from being retained.
     */
    private val store = AlneMexBackupPassphraseStore(context.applicationContext)

    /**
     * Store access runs on Dispatchers.IO, so callers on the main thread are not blocked.
     */
    override suspend fun save(passphrase: String) {
        withContext(Dispatchers.IO) { store.save(passphrase) }
    }

    override suspend fun load(): String = withContext(Dispatchers.IO) { store.load() }
}
