/*
 * Primary sort key for PaymentLedgerEvent items: orders them by outputIndex ascending, with the
 * smallest index first.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerEvent
import kotlin.comparisons.compareValues

class ValidatedLedgerLambda21CompareBy1<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int =

        compareValues((a as PaymentLedgerEvent).outputIndex, (b as PaymentLedgerEvent).outputIndex)

}
