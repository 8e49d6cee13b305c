/*
 * Adds a tie-breaker to an existing ordering of PaymentLedgerIntentEntity items: intentSha256
 * ascending is compared only when the previous comparator returns 0.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerIntentEntity
import kotlin.comparisons.compareValues

class ValidatedLedgerThenBy3<T>(private val previous: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {

        val cmp = previous.compare(a, b)

        if (cmp != 0) return cmp

        return compareValues((a as PaymentLedgerIntentEntity).intentSha256, (b as PaymentLedgerIntentEntity).intentSha256)

    }

}
