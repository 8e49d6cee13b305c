/*
 * Primary sort key for PaymentLedgerRevisionEntity items: orders them by eventId ascending,
 * grouping the revisions of one event together.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerRevisionEntity
import kotlin.comparisons.compareValues

class ValidatedLedgerCompareBy3<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int =

        compareValues((a as PaymentLedgerRevisionEntity).eventId, (b as PaymentLedgerRevisionEntity).eventId)

}
