/*
 * Looks up rows for a wallet by its keyed tag, never by the raw identifier.
 */
package com.alnemex.android.wallet.programmablebackup

private suspend fun RoomProgrammableBackupWatchQueueStore.hasRowsQuery(
    crypto: ProgrammableBackupWatchQueueCrypto,
    walletRootId: String,
): Boolean = dao.hasRowsForWallet(crypto.walletRootTag(walletRootId))
