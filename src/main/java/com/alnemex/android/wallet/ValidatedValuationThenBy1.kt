/*
 * Adds a tie-breaker to an existing ordering of PaymentValuationRevisionEntity items: revision
 * ascending is compared only when the previous comparator returns 0.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentValuationRevisionEntity
import kotlin.comparisons.compareValues

class ValidatedValuationThenBy1<T>(private val previous: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {

        val cmp = previous.compare(a, b)

        if (cmp != 0) return cmp

        return compareValues((a as PaymentValuationRevisionEntity).revision, (b as PaymentValuationRevisionEntity).revision)

    }

}
