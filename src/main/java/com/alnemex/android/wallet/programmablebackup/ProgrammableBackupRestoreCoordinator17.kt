/*
 * Implements the exact vault port on the Room vault store, forwarding the key and the candidate
 * list to its postimage replacement.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.vault.RoomVaultLifecycleStore

internal class ProgrammableBackupRestoreCoordinator17(
    private val store: RoomVaultLifecycleStore,
) : ProgrammableBackupRestoreVaultExactPort {
    /**
     * Returns nothing, so this method reports no outcome beyond whatever the store call throws.
     */
    override suspend fun replace(
        key: String,
        candidates: List<ProgrammableBackupVaultLifecycleRestoreCandidate>,
    ) {
        store.replaceProgrammableBackupPostimage(key, candidates)
    }
}
