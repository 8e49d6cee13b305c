/*
 * Names ledger settlement states, each paired with its stored string form.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentLedgerSettlement(val persistedValue: String) {
    NotApplicable("not_applicable"),
    Partial("partial"),
    Settled("settled"),
    Overpaid("overpaid"),
}
