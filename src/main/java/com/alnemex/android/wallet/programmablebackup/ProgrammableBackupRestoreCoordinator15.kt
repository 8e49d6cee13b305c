/*
 * Binds the inactivity restore port to the Room inactivity lifecycle store, which does all of the
 * restore work itself.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.inactivity.RoomInactivityLifecycleStore

internal class ProgrammableBackupRestoreCoordinator15(
    private val store: RoomInactivityLifecycleStore,
) : ProgrammableBackupRestoreInactivityPort {
    /**
     * Passes every inactivity candidate in a single call and returns the store's write result
     * unchanged.
     */
    override suspend fun restore(
        candidates: List<ProgrammableBackupInactivityVaultRestoreCandidate>,
    ): ProgrammableBackupLifecycleRestoreWriteResult =
        store.restoreProgrammableBackupFreshOrIdempotent(candidates)
}
