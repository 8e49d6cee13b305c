/*
 * Loads the integrity rows, verifies them as one set, and only then narrows the result to the
 * requested root.
 */
package com.alnemex.android.wallet.ledger

internal suspend fun PaymentValuationStore.backupSnapshotRows(walletRootId: String): PaymentValuationBackupSnapshot {
    val rows = allIntegrityRows()
    verifyIntegritySnapshot(
        rows.valuations,
        rows.revisions,
        rows.lots,
        rows.plans,
        rows.allocations,
    )
    return rows.forRoot(walletRootId)
}
