/*
 * Groups the full lists of valuation, revision, lot, plan and allocation rows so they can be cut
 * down to one wallet root's backup snapshot. Each list is filtered by walletRootId on its own,
 * rows of other roots are dropped, and the snapshot is normalized before it is returned.
 */
package com.alnemex.android.wallet.ledger

/**
 * An empty list, or a root id that matches no row, makes the filters pass empty lists on to the
 * snapshot rather than failing.
 */
internal data class PaymentValuationIntegrityRows(
    val valuations: List<PaymentValuationEntity>,
    val revisions: List<PaymentValuationRevisionEntity>,
    val lots: List<PaymentAcquisitionLotEntity>,
    val plans: List<PaymentLotAllocationPlanEntity>,
    val allocations: List<PaymentLotAllocationEntity>
) {
    // Builds a normalized snapshot holding only the rows of the given wallet root.
    fun forRoot(walletRootId: String): PaymentValuationBackupSnapshot =
        PaymentValuationBackupSnapshot(
            walletRootId,
            valuations.filter { it.walletRootId == walletRootId },
            revisions.filter { it.walletRootId == walletRootId },
            lots.filter { it.walletRootId == walletRootId },
            plans.filter { it.walletRootId == walletRootId },
            allocations.filter { it.walletRootId == walletRootId }
        ).normalized()
}
