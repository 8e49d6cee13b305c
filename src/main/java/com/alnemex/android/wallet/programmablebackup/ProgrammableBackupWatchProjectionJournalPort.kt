/*
 * Suspends to load a wallet root's restore journal entry, possibly null.
 */
package com.alnemex.android.wallet.programmablebackup

interface ProgrammableBackupWatchProjectionJournalPort {
    suspend fun load(walletRootId: String): ProgrammableBackupRestoreJournalEntry?
}
