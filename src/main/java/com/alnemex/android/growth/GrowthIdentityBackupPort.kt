package com.alnemex.android.growth

/** Creates backups for an already-existing Growth identity. */
interface GrowthIdentityBackupPort {
    /**
     * Creates a complete backup of the existing Growth identity, protected by
     * [passphrase].
     */
    suspend fun createExistingCompleteBackup(
        passphrase: String,
    ): GrowthIdentityBackupArtifact
}
