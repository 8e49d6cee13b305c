/*
 * Orders transaction bindings by observation time, earliest first, and equal times compare as
 * zero, which leaves a tie for a tiebreak comparator to settle.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerTransactionBinding

private class ObservedAtComparator : Comparator<PaymentLedgerTransactionBinding> {
    override fun compare(
        a: PaymentLedgerTransactionBinding,
        b: PaymentLedgerTransactionBinding,
    ): Int = compareValues(a.observedAtMillis, b.observedAtMillis)
}
