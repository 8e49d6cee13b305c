package com.alnemex.android.wallet.programmablebackup

/** Export source over bounded vault lifecycle restore candidates. */
interface ProgrammableBackupExportVaultSource {
    /**
     * The limit sits one above MAX_VAULT_LIFECYCLES, so a full result signals overflow.
     */
    suspend fun states(
        walletRootId: String,
        limit: Int,
    ): List<ProgrammableBackupVaultLifecycleRestoreCandidate>
}
