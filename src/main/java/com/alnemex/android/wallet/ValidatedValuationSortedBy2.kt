/*
 * Orders PaymentAcquisitionLotEntity items by lotId in ascending natural order using
 * compareValues, with no secondary key.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentAcquisitionLotEntity
import kotlin.comparisons.compareValues

class ValidatedValuationSortedBy2<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int =

        compareValues((a as PaymentAcquisitionLotEntity).lotId, (b as PaymentAcquisitionLotEntity).lotId)

}
