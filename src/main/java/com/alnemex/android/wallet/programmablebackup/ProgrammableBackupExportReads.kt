/*
 * Reads the three lifecycle sources concurrently, asking each for one more record than its
 * ProgrammableBackupBundleCodec cap so that an overflow is visible. Any result over its cap fails
 * with LIMIT_EXCEEDED. Unlike readSource in the coordinator, exceptions thrown by a source are not
 * wrapped here.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Reads the scheduled, vault and inactivity sources concurrently for one export request. */
internal suspend fun CoroutineScope.readExportSources(
    coordinator: ProgrammableBackupExportCoordinator,
    request: ProgrammableBackupExportRequest,
): Triple<
    List<ScheduledPaymentSchedulerState>,
    List<ProgrammableBackupVaultLifecycleRestoreCandidate>,
    List<ProgrammableBackupInactivityVaultRestoreCandidate>,
> {
    // The observed and retry times are passed through as the scheduler's query bounds.
    val scheduled = async {
        coordinator.scheduledSource.states(
            request.walletRootId,
            request.schedulerObservedAtMillis,
            request.schedulerRetryAtMillis,
            ProgrammableBackupBundleCodec.MAX_SCHEDULED_PAYMENTS + 1,
        ).also { states ->
            if (states.size > ProgrammableBackupBundleCodec.MAX_SCHEDULED_PAYMENTS) {
                throw ProgrammableBackupExportException(ProgrammableBackupExportFailure.LIMIT_EXCEEDED)
            }
        }
    }
    val vault = async {
        coordinator.vaultSource.states(
            request.walletRootId,
            ProgrammableBackupBundleCodec.MAX_VAULT_LIFECYCLES + 1,
        ).also { states ->
            if (states.size > ProgrammableBackupBundleCodec.MAX_VAULT_LIFECYCLES) {
                throw ProgrammableBackupExportException(ProgrammableBackupExportFailure.LIMIT_EXCEEDED)
            }
        }
    }
    val inactivity = async {
        coordinator.inactivitySource.states(
            request.walletRootId,
            ProgrammableBackupBundleCodec.MAX_INACTIVITY_CLAIMS + 1,
        ).also { states ->
            if (states.size > ProgrammableBackupBundleCodec.MAX_INACTIVITY_CLAIMS) {
                throw ProgrammableBackupExportException(ProgrammableBackupExportFailure.LIMIT_EXCEEDED)
            }
        }
    }
    // The awaits run in a fixed order, but a failure in any child fails the calling scope.
    return Triple(scheduled.await(), vault.await(), inactivity.await())
}
