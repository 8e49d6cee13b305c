/*
 * Primary sort key for PaymentLedgerEvent items: orders them by intentSha256 in ascending natural
 * order using compareValues.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerEvent
import kotlin.comparisons.compareValues

class ValidatedLedgerCompareBy1<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int =

        compareValues((a as PaymentLedgerEvent).intentSha256, (b as PaymentLedgerEvent).intentSha256)

}
