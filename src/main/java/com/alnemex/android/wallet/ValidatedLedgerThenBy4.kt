/*
 * Adds a tie-breaker to an existing ordering: PaymentLedgerRevisionEntity items that are tied on
 * earlier keys are ordered by ascending revision.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerRevisionEntity
import kotlin.comparisons.compareValues

class ValidatedLedgerThenBy4<T>(private val previous: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {

        val cmp = previous.compare(a, b)

        if (cmp != 0) return cmp

        // For example, revisions 2 and 5 with a tie compare as negative, so revision 2 sorts
        // first.
        return compareValues((a as PaymentLedgerRevisionEntity).revision, (b as PaymentLedgerRevisionEntity).revision)

    }

}
