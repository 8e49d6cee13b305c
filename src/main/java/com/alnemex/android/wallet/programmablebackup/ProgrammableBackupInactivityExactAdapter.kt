package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.inactivity.RoomInactivityLifecycleStore

/**
 * Inactivity counterpart of the exact adapter; any exception from the store reaches the caller
 * unchanged.
 */
internal class ProgrammableBackupInactivityExactAdapter(
    private val store: RoomInactivityLifecycleStore
) : ProgrammableBackupRestoreInactivityExactPort {
    override suspend fun replace(
        walletRootId: String,
        candidates: List<ProgrammableBackupInactivityVaultRestoreCandidate>
    ) {
        // The store's return value is discarded; the port only signals completion.
        store.replaceProgrammableBackupPostimage(walletRootId, candidates)
    }
}
