package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerState

/** Export source over bounded scheduled payment scheduler states. */
interface ProgrammableBackupExportScheduledSource {
    /**
     * The request's scheduler timestamps pass through unchanged, and the limit sits one above
     * MAX_SCHEDULED_PAYMENTS.
     */
    suspend fun states(
        walletRootId: String,
        observedAtMillis: Long,
        retryAtMillis: Long,
        limit: Int,
    ): List<ScheduledPaymentSchedulerState>
}
