/*
 * Primary sort key for PaymentLedgerIntentEntity items: orders them by createdAtMillis ascending,
 * so the earliest created intent comes first.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerIntentEntity
import kotlin.comparisons.compareValues

class ValidatedLedgerCompareBy2<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int =

        compareValues((a as PaymentLedgerIntentEntity).createdAtMillis, (b as PaymentLedgerIntentEntity).createdAtMillis)

}
