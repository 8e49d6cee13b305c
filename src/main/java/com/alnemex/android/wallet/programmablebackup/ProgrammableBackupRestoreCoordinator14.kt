/*
 * Binds the vault restore port to the Room vault lifecycle store, which does all of the restore
 * work itself.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.vault.RoomVaultLifecycleStore

internal class ProgrammableBackupRestoreCoordinator14(
    private val store: RoomVaultLifecycleStore,
) : ProgrammableBackupRestoreVaultPort {
    /**
     * Passes every vault candidate in a single call and returns the store's write result
     * unchanged.
     */
    override suspend fun restore(
        candidates: List<ProgrammableBackupVaultLifecycleRestoreCandidate>,
    ): ProgrammableBackupLifecycleRestoreWriteResult =
        store.restoreProgrammableBackupFreshOrIdempotent(candidates)
}
