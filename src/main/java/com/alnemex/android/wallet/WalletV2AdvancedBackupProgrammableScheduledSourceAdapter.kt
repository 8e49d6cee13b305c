/*
 * Provides scheduled-payment scheduler states to the programmable backup export from one of two
 * sources, chosen once at construction by reconcileScheduledWork. With reconciliation on, the
 * scheduled executor receives the full time window and the migration limit. With it off, the plain
 * scheduled store is queried by account key and limit only.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupExportScheduledSource
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerState

internal class WalletV2AdvancedBackupProgrammableScheduledSourceAdapter(
    private val reconcileScheduledWork: Boolean,
    private val stores: WalletV2AdvancedBackupCoordinator.AdvancedStores,
) : ProgrammableBackupExportScheduledSource {
    override suspend fun states(
        walletAccountKey: String,
        startEpochSeconds: Long,
        endEpochSeconds: Long,
        migrationLimit: Int,
    ): List<ScheduledPaymentSchedulerState> {
        // With reconcileScheduledWork true, start and end epoch seconds such as 1000 and 2000
        // reach the executor unchanged.
        return if (reconcileScheduledWork) {
            stores.scheduledExecutor.programmableBackupExportStates(
                walletAccountKey,
                startEpochSeconds,
                endEpochSeconds,
                migrationLimit,
            )
        } else {
            // The time window is ignored on this path; only the account key and migration limit
            // are used.
            stores.scheduled.programmableBackupStates(
                walletAccountKey,
                migrationLimit,
            )
        }
    }
}
