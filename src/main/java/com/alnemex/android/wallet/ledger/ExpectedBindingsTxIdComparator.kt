package com.alnemex.android.wallet.ledger

class ExpectedBindingsTxIdComparator<T>(
    private val observedAtComparator: Comparator<PaymentLedgerTransactionBinding>,
) : Comparator<PaymentLedgerTransactionBinding> {
    /**
     * For example, two bindings that the wrapped comparator ranks equal are ordered by ascending
     * txId.
     */
    override fun compare(o1: PaymentLedgerTransactionBinding, o2: PaymentLedgerTransactionBinding) =
        observedAtComparator
            .compare(o1, o2)
            .takeIf { it != 0 }
            ?: compareValues(
                o1.txId,
                o2.txId,
            )
}
