package com.alnemex.android.growth

/** Loads the saved backup passphrase. */
interface GrowthIdentityBackupSavedPassphrasePort {
    /**
     * A null result means no passphrase was loaded, so callers must handle that case.
     */
    suspend fun load(): String?
}
