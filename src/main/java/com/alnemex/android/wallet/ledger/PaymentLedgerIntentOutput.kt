/*
 * Pairs an output index and its Long sompi amount with an ownership kind.
 */
package com.alnemex.android.wallet.ledger

data class PaymentLedgerIntentOutput(
    val outputIndex: Int,
    val amountSompi: Long,
    val ownership: PaymentLedgerOutputOwnership,
)
