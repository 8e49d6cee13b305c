/*
 * Primary sort key for PaymentLotAllocationEntity items: orders them by planId ascending, grouping
 * the allocations of each plan together.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLotAllocationEntity
import kotlin.comparisons.compareValues

class ValidatedValuationCompareBy3<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int =

        compareValues((a as PaymentLotAllocationEntity).planId, (b as PaymentLotAllocationEntity).planId)

}
