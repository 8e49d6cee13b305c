/*
 * Acts as a restore journal that cannot be used: prepare, load and advance each call
 * coordinatorFailure with INVALID_PLAN. Their declared return types compile without a return, so
 * that call never completes normally, and any restore that reaches this port stops there.
 */
package com.alnemex.android.wallet.programmablebackup

internal object UnavailableProgrammableBackupRestoreJournalPort : ProgrammableBackupRestoreJournalPort {
    override suspend fun prepare(
        canonicalBundle: ByteArray,
        preparedAtMillis: Long,
    ): ProgrammableBackupRestoreJournalPrepareResult {
        coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.INVALID_PLAN)
    }

    override suspend fun load(walletRootId: String): ProgrammableBackupRestoreJournalEntry {
        coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.INVALID_PLAN)
    }

    override suspend fun advance(
        expected: ProgrammableBackupRestoreJournalCursor,
        updatedAtMillis: Long,
    ): ProgrammableBackupRestoreJournalEntry {
        coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.INVALID_PLAN)
    }
}
