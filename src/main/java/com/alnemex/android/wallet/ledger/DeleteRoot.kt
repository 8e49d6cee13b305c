package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

/**
 * Deletes the plans and valuations of one wallet root and fails if any of its rows remain. Missing rows are a
 * successful no-op.
 */
internal suspend fun PaymentValuationStore.deleteRoot(walletRootId: String) {
    requireRoot(walletRootId)
    // Both deletes and the leftover check run in one transaction and commit together.
    database.withTransaction {
        deleteRootRows(walletRootId)
    }
}
