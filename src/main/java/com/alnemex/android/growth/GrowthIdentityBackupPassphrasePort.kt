package com.alnemex.android.growth

/** Saves the backup passphrase. */
interface GrowthIdentityBackupPassphrasePort {
    /**
     * Suspend function, so callers must run it from a coroutine or another suspend function.
     */
    suspend fun save(passphrase: String)
}
