package com.alnemex.android.wallet.ledger

/**
 * Orders bindings by observedAtMillis only, earliest first.
 */
class ExpectedBindingsObservedAtComparator<T> : Comparator<PaymentLedgerTransactionBinding> {
    override fun compare(o1: PaymentLedgerTransactionBinding, o2: PaymentLedgerTransactionBinding) =
        compareValues(
            o1.observedAtMillis,
            o2.observedAtMillis,
        )
}
