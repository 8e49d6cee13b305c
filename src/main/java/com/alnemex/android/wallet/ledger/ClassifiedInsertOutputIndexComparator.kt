package com.alnemex.android.wallet.ledger

/**
 * Orders events by outputIndex alone, so equal indices compare as equal.
 */
class ClassifiedInsertOutputIndexComparator<T> : Comparator<PaymentLedgerEvent> {
    override fun compare(o1: PaymentLedgerEvent, o2: PaymentLedgerEvent) =
        compareValues(
            o1.outputIndex,
            o2.outputIndex,
        )
}
