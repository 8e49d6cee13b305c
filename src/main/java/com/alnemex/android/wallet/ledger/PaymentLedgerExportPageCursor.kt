/*
 * Value type that pairs a millisecond timestamp with an event id, compared by both fields.
 */
package com.alnemex.android.wallet.ledger

data class PaymentLedgerExportPageCursor(
    val occurredAtMillis: Long,
    val eventId: String,
)
