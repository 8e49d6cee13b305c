/*
 * Adds a tie-breaker to an existing ordering: PaymentLedgerTransactionBindingEntity items that are
 * tied on earlier keys are ordered by ascending txId, after any earlier keys in the chain.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerTransactionBindingEntity
import kotlin.comparisons.compareValues

class ValidatedLedgerThenBy6<T>(private val previous: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {

        val cmp = previous.compare(a, b)

        if (cmp != 0) return cmp

        return compareValues((a as PaymentLedgerTransactionBindingEntity).txId, (b as PaymentLedgerTransactionBindingEntity).txId)

    }

}
