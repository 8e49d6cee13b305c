/*
 * Loads and decodes the entry for a wallet root tag, or returns null if there is none. An entry
 * whose decoded wallet root id differs from the caller's fails as a corrupt record.
 */
package com.alnemex.android.wallet.programmablebackup

internal suspend fun RoomProgrammableBackupRestoreJournalStore.loadEntry(
    crypto: ProgrammableBackupRestoreJournalCrypto,
    walletRootTag: ByteArray,
    walletRootId: String,
): ProgrammableBackupRestoreJournalEntry? {
    validateMetadataAndCapacity(crypto)
    val row = dao.byWalletRootTag(walletRootTag) ?: return null
    val entry = decode(row, crypto)
    if (entry.walletRootId != walletRootId) {
        restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
    }
    return entry
}
