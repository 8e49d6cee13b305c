/*
 * A suspending interface for reading a plan's current status snapshot.
 */
package com.alnemex.android.wallet.programmablebackup

interface ProgrammableBackupWatchtowerStatusService {
    suspend fun status(plan: ProgrammableBackupWatchtowerMobilePlan): ProgrammableBackupWatchtowerStatusSnapshot

    /**
     * Returns one page of receipts for the plan, starting after the given cursor and holding at
     * most limit items.
     */
    suspend fun receipts(
        plan: ProgrammableBackupWatchtowerMobilePlan,
        after: ProgrammableBackupWatchtowerReceiptCursor,
        limit: Int,
    ): ProgrammableBackupWatchtowerReceiptPage
}
