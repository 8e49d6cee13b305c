package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

/** Returns the current ledger state of one wallet root for a backup, after verifying the integrity of all rows. */
internal suspend fun PaymentValuationStore.backupSnapshot(walletRootId: String): PaymentValuationBackupSnapshot {
    requireRoot(walletRootId)
    // The integrity check and the per-root filtering read the same rows in one transaction.
    return database.withTransaction {
        backupSnapshotRows(walletRootId)
    }
}
