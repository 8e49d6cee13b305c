/*
 * Suspending single-method port: scheduler states in, restore write result out, no wallet root id.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerState

fun interface ProgrammableBackupRestoreScheduledPort {
    suspend fun restore(
        states: List<ScheduledPaymentSchedulerState>,
    ): ProgrammableBackupLifecycleRestoreWriteResult
}
