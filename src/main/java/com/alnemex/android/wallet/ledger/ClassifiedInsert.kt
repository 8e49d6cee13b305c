/*
 * Pairs one payment ledger intent with the events derived from it.
 */
package com.alnemex.android.wallet.ledger

data class ClassifiedInsert(
    val intent: PaymentLedgerIntentEntity,
    val events: List<PaymentLedgerEvent>,
)
