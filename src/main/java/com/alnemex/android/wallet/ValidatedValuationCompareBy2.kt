/*
 * Primary sort key for PaymentLotAllocationPlanEntity items: orders them by applicationSequence
 * ascending, so the lowest sequence value comes first.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLotAllocationPlanEntity
import kotlin.comparisons.compareValues

class ValidatedValuationCompareBy2<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int =

        compareValues((a as PaymentLotAllocationPlanEntity).applicationSequence, (b as PaymentLotAllocationPlanEntity).applicationSequence)

}
