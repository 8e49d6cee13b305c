/*
 * Implements the exact inactivity port on the Room inactivity store, forwarding the key and the
 * candidate list to its postimage replacement.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.inactivity.RoomInactivityLifecycleStore

internal class ProgrammableBackupRestoreCoordinator18(
    private val store: RoomInactivityLifecycleStore,
) : ProgrammableBackupRestoreInactivityExactPort {
    /**
     * Returns nothing, so this method reports no outcome beyond whatever the store call throws.
     */
    override suspend fun replace(
        key: String,
        candidates: List<ProgrammableBackupInactivityVaultRestoreCandidate>,
    ) {
        store.replaceProgrammableBackupPostimage(key, candidates)
    }
}
