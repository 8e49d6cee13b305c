/*
 * Adds a tie-breaker to an existing ordering: PaymentLedgerTransactionBindingEntity items that are
 * tied on earlier keys are ordered by observedAtMillis, with the earliest observation first.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerTransactionBindingEntity
import kotlin.comparisons.compareValues

class ValidatedLedgerThenBy5<T>(private val previous: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {

        val cmp = previous.compare(a, b)

        if (cmp != 0) return cmp

        return compareValues((a as PaymentLedgerTransactionBindingEntity).observedAtMillis, (b as PaymentLedgerTransactionBindingEntity).observedAtMillis)

    }

}
