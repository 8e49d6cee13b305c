/*
 * Suspending single-method port taking a wallet root id plus scheduler states, returning no
 * result.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerState

fun interface ProgrammableBackupRestoreScheduledExactPort {
    suspend fun replace(
        walletRootId: String,
        states: List<ScheduledPaymentSchedulerState>,
    )
}
