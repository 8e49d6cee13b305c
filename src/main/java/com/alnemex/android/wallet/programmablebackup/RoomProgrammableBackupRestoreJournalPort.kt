/*
 * Implements the restore-journal port by forwarding each of its three suspend calls straight to
 * the store. This class adds no checks, locking or transformation.
 */
package com.alnemex.android.wallet.programmablebackup

internal class RoomProgrammableBackupRestoreJournalPort(
    private val store: RoomProgrammableBackupRestoreJournalStore,
) : ProgrammableBackupRestoreJournalPort {
    /**
     * The bundle array is handed over as is, not copied, so the store sees the caller's bytes.
     */
    override suspend fun prepare(
        canonicalBundle: ByteArray,
        preparedAtMillis: Long,
    ): ProgrammableBackupRestoreJournalPrepareResult = store.prepare(canonicalBundle, preparedAtMillis)

    override suspend fun load(walletRootId: String): ProgrammableBackupRestoreJournalEntry? =
        store.load(walletRootId)

    /**
     * The expected cursor and timestamp are passed through unchanged, and no comparison happens in
     * this class.
     */
    override suspend fun advance(
        expected: ProgrammableBackupRestoreJournalCursor,
        updatedAtMillis: Long,
    ): ProgrammableBackupRestoreJournalEntry = store.advance(expected, updatedAtMillis)
}
