package com.alnemex.android.wallet.programmablebackup

/** Exposes journal loading from the restore journal store to the watch projection. */
public class RoomProgrammableBackupWatchProjectionJournalAdapter(
    private val store: RoomProgrammableBackupRestoreJournalStore,
) : ProgrammableBackupWatchProjectionJournalPort {
    /**
     * A null from the store passes through as is.
     */
    override suspend fun load(walletRootId: String): ProgrammableBackupRestoreJournalEntry? =
        store.load(walletRootId)
}
