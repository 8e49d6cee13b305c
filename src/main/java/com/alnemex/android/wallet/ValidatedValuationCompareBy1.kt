/*
 * Primary sort key for PaymentValuationRevisionEntity items: orders them by valuationId ascending,
 * so the revisions of one valuation sit together.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentValuationRevisionEntity
import kotlin.comparisons.compareValues

class ValidatedValuationCompareBy1<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int =

        compareValues((a as PaymentValuationRevisionEntity).valuationId, (b as PaymentValuationRevisionEntity).valuationId)

}
