/*
 * Orders PaymentValuationEntity items by valuationId in ascending natural order using
 * compareValues, with no secondary key.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentValuationEntity
import kotlin.comparisons.compareValues

class ValidatedValuationSortedBy1<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int =

        compareValues((a as PaymentValuationEntity).valuationId, (b as PaymentValuationEntity).valuationId)

}
