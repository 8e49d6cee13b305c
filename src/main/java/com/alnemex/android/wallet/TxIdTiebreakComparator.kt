/*
 * Chains a tiebreak onto another binding comparator, keeping any nonzero result from it; only a
 * zero falls through to comparing txId, so bindings with equal primary keys still get an order.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerTransactionBinding

private class TxIdTiebreakComparator(
    private val previous: Comparator<PaymentLedgerTransactionBinding>,
) : Comparator<PaymentLedgerTransactionBinding> {
    override fun compare(
        a: PaymentLedgerTransactionBinding,
        b: PaymentLedgerTransactionBinding,
    ): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.txId, b.txId)
}
