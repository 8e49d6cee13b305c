/*
 * Wraps a caller-supplied comparator and breaks its ties by allocation position. Whenever the
 * wrapped comparator returns non-zero, that result stands and no cast happens.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLotAllocationEntity

class WalletV2AdvancedBackupCodecValidatedValuationComparator(
    private val thenByComparator: Comparator<Any?>,
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val first = thenByComparator.compare(a, b)
        if (first != 0) return first
        // On a tie both arguments must be PaymentLotAllocationEntity or the cast throws; e.g.
        // positions 2 and 5 give a negative result.
        val leftAllocation = a as PaymentLotAllocationEntity
        val rightAllocation = b as PaymentLotAllocationEntity
        return compareValues(leftAllocation.position, rightAllocation.position)
    }
}
