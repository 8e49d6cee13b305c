/*
 * Adapts the Room inactivity lifecycle store to the inactivity restore port, passing candidates
 * unchanged and returning the store's fresh-or-idempotent write result.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.inactivity.RoomInactivityLifecycleStore

internal class ProgrammableBackupInactivityRestoreAdapter(
    private val store: RoomInactivityLifecycleStore
) : ProgrammableBackupRestoreInactivityPort {
    override suspend fun restore(
        candidates: List<ProgrammableBackupInactivityVaultRestoreCandidate>
    ): ProgrammableBackupLifecycleRestoreWriteResult =
        store.restoreProgrammableBackupFreshOrIdempotent(candidates)
}
