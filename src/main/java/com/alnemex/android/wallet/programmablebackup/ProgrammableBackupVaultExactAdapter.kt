package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.vault.RoomVaultLifecycleStore

/**
 * Exact variant: calls the vault store's postimage replace for walletRootId, not the
 * fresh-or-idempotent restore.
 */
internal class ProgrammableBackupVaultExactAdapter(
    private val store: RoomVaultLifecycleStore
) : ProgrammableBackupRestoreVaultExactPort {
    override suspend fun replace(
        walletRootId: String,
        candidates: List<ProgrammableBackupVaultLifecycleRestoreCandidate>
    ) {
        // The store's return value is discarded; the port only signals completion.
        store.replaceProgrammableBackupPostimage(walletRootId, candidates)
    }
}
