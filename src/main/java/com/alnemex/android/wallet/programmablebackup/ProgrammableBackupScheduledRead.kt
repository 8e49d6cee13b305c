/*
 * Reads up to 512 scheduled-payment scheduler states for the request's wallet root, passing along
 * the request's observed and retry times, inside the coordinator's readSource wrapper.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerState

internal class ProgrammableBackupScheduledRead(
    private val coordinator: ProgrammableBackupExportCoordinator,
    private val request: ProgrammableBackupExportRequest,
) {
    /**
     * Nothing is cached, so each call queries the source again.
     */
    suspend operator fun invoke(): List<ScheduledPaymentSchedulerState> = coordinator.readSource {
        coordinator.scheduledSource.states(
            walletRootId = request.walletRootId,
            observedAtMillis = request.schedulerObservedAtMillis,
            retryAtMillis = request.schedulerRetryAtMillis,
            limit = 512
        )
    }
}
