package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLotAllocationEntity
import kotlin.comparisons.compareValues

// Orders allocations by the sequence of their plan; every plan id must be present in the map.
class ValidatedValuationLambda86CompareBy1<T>(private val planSequenceById: Map<String, Long>) : Comparator<T> {

    /**
     * A planId missing from the map makes requireNotNull throw IllegalArgumentException, which
     * aborts the sort.
     */
    override fun compare(a: T, b: T): Int =

        compareValues(requireNotNull(planSequenceById[(a as PaymentLotAllocationEntity).planId]), requireNotNull(planSequenceById[(b as PaymentLotAllocationEntity).planId]))

}
