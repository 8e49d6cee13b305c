/*
 * Returns a backup snapshot of one wallet root, read inside a single Room transaction.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

class BackupSnapshotAction(private val store: PaymentLedgerStore, private val walletRootId: String) {
    suspend operator fun invoke(): PaymentLedgerBackupSnapshot {
        requireRoot(walletRootId)
        return store.database.withTransaction {
            // The root is validated inside the same transaction as the snapshot read.
            store.validatedRoot(walletRootId)
            store.rawBackupSnapshot(walletRootId)
        }
    }
}
