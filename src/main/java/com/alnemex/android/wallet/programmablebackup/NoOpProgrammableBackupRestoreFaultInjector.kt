/*
 * Implements the three restore fault hooks as no-ops, so nothing happens before a durable step,
 * between it and the journal compare-and-set, or after that.
 */
package com.alnemex.android.wallet.programmablebackup

object NoOpProgrammableBackupRestoreFaultInjector : ProgrammableBackupRestoreFaultInjector {
    override suspend fun beforeDurableStep(stage: ProgrammableBackupRestoreJournalStage): Unit = Unit

    override suspend fun afterDurableStepBeforeJournalCAS(
        stage: ProgrammableBackupRestoreJournalStage,
    ): Unit = Unit

    override suspend fun afterJournalCAS(stage: ProgrammableBackupRestoreJournalStage): Unit = Unit
}
