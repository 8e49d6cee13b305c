/*
 * Hooks called around each resume stage: before its durable step, between that step and the
 * journal advance, and after it.
 */
package com.alnemex.android.wallet.programmablebackup

interface ProgrammableBackupRestoreFaultInjector {
    suspend fun beforeDurableStep(stage: ProgrammableBackupRestoreJournalStage)
    suspend fun afterDurableStepBeforeJournalCAS(stage: ProgrammableBackupRestoreJournalStage)
    suspend fun afterJournalCAS(stage: ProgrammableBackupRestoreJournalStage)
}
