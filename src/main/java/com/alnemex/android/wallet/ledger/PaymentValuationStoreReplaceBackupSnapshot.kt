/*
 * Replaces all stored valuation data for one wallet root with a backup snapshot inside one
 * transaction. The root's plans and valuations are deleted first, then each non-empty snapshot
 * collection is inserted. An integrity check follows. A mismatch fails the store, and the thrown
 * failure rolls the transaction back.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

internal suspend fun PaymentValuationStore.replaceBackupSnapshot(
    snapshot: PaymentValuationBackupSnapshot,
) {
    requireRoot(snapshot.walletRootId)
    snapshot.requireSnapshotScope()
    database.withTransaction {
        dao.deletePlansForRoot(snapshot.walletRootId)
        dao.deleteValuationsForRoot(snapshot.walletRootId)
        if (snapshot.valuations.isNotEmpty()) {
            dao.insertBackupValuations(snapshot.valuations)
        }
        if (snapshot.revisions.isNotEmpty()) {
            dao.insertBackupRevisions(snapshot.revisions)
        }
        if (snapshot.acquisitionLots.isNotEmpty()) {
            dao.insertBackupLots(snapshot.acquisitionLots)
        }
        if (snapshot.allocationPlans.isNotEmpty()) {
            dao.insertBackupPlans(snapshot.allocationPlans)
        }
        if (snapshot.allocations.isNotEmpty()) {
            dao.insertAllocations(snapshot.allocations)
        }
        // These rows cover every root, so the integrity check also guards rows outside the
        // restored one.
        val rows = allIntegrityRows()
        verifyIntegritySnapshot(
            valuations = rows.valuations,
            revisions = rows.revisions,
            lots = rows.lots,
            plans = rows.plans,
            allocations = rows.allocations,
        )
        // The stored rows for this root must match the restored snapshot exactly.
        if (rows.forRoot(snapshot.walletRootId) != snapshot.normalized()) {
            storeFail(PaymentValuationStoreFailure.InvalidState)
        }
    }
}
