/*
 * Breaks ties left by the base comparator with eventId, so events with different ids never compare
 * as equal and the resulting order is fixed.
 */
package com.alnemex.android.wallet.ledger

private class PaymentLedgerEventIdComparator(
    private val base: Comparator<PaymentLedgerEvent>,
) : Comparator<PaymentLedgerEvent> {
    override fun compare(a: PaymentLedgerEvent, b: PaymentLedgerEvent): Int {
        val comparison = base.compare(a, b)
        return if (comparison != 0) comparison else a.eventId.compareTo(b.eventId)
    }
}
