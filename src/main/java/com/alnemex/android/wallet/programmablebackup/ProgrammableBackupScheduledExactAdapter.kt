/*
 * Adapts the Room scheduled-payment scheduler store to the scheduled exact-replace port, passing
 * the wallet root id and scheduler states unchanged to the store's postimage replacement.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.scheduled.RoomScheduledPaymentSchedulerStore
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerState

internal class ProgrammableBackupScheduledExactAdapter(
    private val store: RoomScheduledPaymentSchedulerStore
) : ProgrammableBackupRestoreScheduledExactPort {
    override suspend fun replace(
        walletRootId: String,
        candidates: List<ScheduledPaymentSchedulerState>
    ) {
        // The store's return value is discarded; the port only signals completion.
        store.replaceProgrammableBackupPostimage(walletRootId, candidates)
    }
}
