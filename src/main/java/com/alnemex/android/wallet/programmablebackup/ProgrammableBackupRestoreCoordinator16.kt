/*
 * Implements the exact scheduled-payment port on the Room scheduler store, replacing stored
 * postimage state rather than restoring fresh or idempotently.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.scheduled.RoomScheduledPaymentSchedulerStore
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerState

internal class ProgrammableBackupRestoreCoordinator16(
    private val store: RoomScheduledPaymentSchedulerStore,
) : ProgrammableBackupRestoreScheduledExactPort {
    /**
     * Returns nothing, so this method reports no outcome beyond whatever the store call throws.
     */
    override suspend fun replace(
        key: String,
        states: List<ScheduledPaymentSchedulerState>,
    ) {
        store.replaceProgrammableBackupPostimage(key, states)
    }
}
