/*
 * Adapts the Room vault lifecycle store to the vault restore port, passing candidates unchanged
 * and returning the store's fresh-or-idempotent write result.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.vault.RoomVaultLifecycleStore

internal class ProgrammableBackupVaultRestoreAdapter(
    private val store: RoomVaultLifecycleStore
) : ProgrammableBackupRestoreVaultPort {
    override suspend fun restore(
        candidates: List<ProgrammableBackupVaultLifecycleRestoreCandidate>
    ): ProgrammableBackupLifecycleRestoreWriteResult =
        store.restoreProgrammableBackupFreshOrIdempotent(candidates)
}
