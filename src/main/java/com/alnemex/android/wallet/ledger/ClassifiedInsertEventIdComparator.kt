package com.alnemex.android.wallet.ledger

class ClassifiedInsertEventIdComparator<T>(
    private val outputIndexComparator: Comparator<PaymentLedgerEvent>,
) : Comparator<PaymentLedgerEvent> {
    /**
     * The eventId comparison is reached only when the wrapped comparator returns zero; any nonzero
     * result decides the order alone.
     */
    override fun compare(o1: PaymentLedgerEvent, o2: PaymentLedgerEvent) =
        outputIndexComparator
            .compare(o1, o2)
            .takeIf { it != 0 }
            ?: compareValues(
                o1.eventId,
                o2.eventId,
            )
}
