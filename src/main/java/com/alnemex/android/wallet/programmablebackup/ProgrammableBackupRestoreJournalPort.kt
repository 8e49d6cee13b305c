/*
 * Suspending journal API: prepare takes a canonical bundle and time, load returns a wallet root's
 * entry or null, and advance updates from an expected cursor.
 */
package com.alnemex.android.wallet.programmablebackup

public interface ProgrammableBackupRestoreJournalPort {
    public suspend fun prepare(
        canonicalBundle: ByteArray,
        preparedAtMillis: Long,
    ): ProgrammableBackupRestoreJournalPrepareResult

    public suspend fun load(walletRootId: String): ProgrammableBackupRestoreJournalEntry?

    public suspend fun advance(
        expected: ProgrammableBackupRestoreJournalCursor,
        updatedAtMillis: Long,
    ): ProgrammableBackupRestoreJournalEntry
}
