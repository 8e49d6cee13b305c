package com.alnemex.android.wallet.programmablebackup

/** Export source over bounded inactivity restore candidates. */
interface ProgrammableBackupExportInactivitySource {
    /**
     * Callers pass one above the cap, so a full result signals overflow.
     */
    suspend fun states(
        walletRootId: String,
        limit: Int,
    ): List<ProgrammableBackupInactivityVaultRestoreCandidate>
}
