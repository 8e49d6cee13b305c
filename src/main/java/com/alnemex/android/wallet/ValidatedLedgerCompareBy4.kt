/*
 * Primary sort key for PaymentLedgerTransactionBindingEntity items: orders them by eventId
 * ascending, so bindings that share an event end up next to each other.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerTransactionBindingEntity
import kotlin.comparisons.compareValues

class ValidatedLedgerCompareBy4<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int =

        compareValues((a as PaymentLedgerTransactionBindingEntity).eventId, (b as PaymentLedgerTransactionBindingEntity).eventId)

}
