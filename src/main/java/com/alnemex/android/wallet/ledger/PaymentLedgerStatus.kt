/*
 * Lists ledger entry statuses; persistedValue holds each one's stored text.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentLedgerStatus(val persistedValue: String) {
    Pending("pending"),
    Accepted("accepted"),
    Reorged("reorged"),
    Replaced("replaced"),
}
