/*
 * Binds the scheduled-payment restore port to the Room scheduler store, which does all of the
 * restore work itself.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.scheduled.RoomScheduledPaymentSchedulerStore
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerState

internal class ProgrammableBackupRestoreCoordinator4(
    private val store: RoomScheduledPaymentSchedulerStore,
) : ProgrammableBackupRestoreScheduledPort {
    /**
     * Hands the whole state list to restoreProgrammableBackupFreshOrIdempotent and returns the
     * store's write result unchanged.
     */
    override suspend fun restore(
        states: List<ScheduledPaymentSchedulerState>,
    ): ProgrammableBackupLifecycleRestoreWriteResult =
        store.restoreProgrammableBackupFreshOrIdempotent(states)
}
