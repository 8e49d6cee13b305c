package com.alnemex.android.wallet.programmablebackup

import androidx.room.withTransaction

internal suspend fun RoomProgrammableBackupWatchQueueStore.list(
	crypto: ProgrammableBackupWatchQueueCrypto,
	state: ProgrammableBackupWatchQueueState?,
	walletRootTag: ByteArray,
	limit: Int,
	walletRootId: String,
): List<ProgrammableBackupWatchQueueEntry> = database.withTransaction {
	validateMetadataAndCapacity(crypto)
	// Without a state filter, or if the filtered query yields nothing, list the whole wallet
	val rows =
		state?.let { dao.listByWalletAndState(walletRootTag, it.rawValue, limit) }
			?: dao.listByWallet(walletRootTag, limit)
	// Every decoded row must belong to walletRootId. One mismatch fails the whole listing with
	// INTEGRITY_FAILURE instead of skipping that row.
	rows.map { row -> decode(row, crypto).also { entry ->
		if (entry.identity.walletRootId != walletRootId)
			watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
	} }
}
