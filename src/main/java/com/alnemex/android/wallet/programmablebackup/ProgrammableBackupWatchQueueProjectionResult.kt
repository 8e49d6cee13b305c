/*
 * Counts reported after projecting a restore journal into the watch queue; isLocalComplete holds
 * only for the LOCAL_COMPLETE stage.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupWatchQueueProjectionResult(
    val journalStage: ProgrammableBackupRestoreJournalStage,
    val eligibleContractCount: Int,
    val missingWatchMaterialCount: Int,
    val insertedCount: Int,
    val idempotentCount: Int
) {
    val isLocalComplete: Boolean
        get() = journalStage == ProgrammableBackupRestoreJournalStage.LOCAL_COMPLETE
}
