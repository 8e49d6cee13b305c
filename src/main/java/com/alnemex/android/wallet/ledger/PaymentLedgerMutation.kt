/*
 * Pairs a ledger event with an optional revision, which may be null.
 */
package com.alnemex.android.wallet.ledger

data class PaymentLedgerMutation(
    val event: PaymentLedgerEvent,
    val revision: PaymentLedgerRevision?,
)
