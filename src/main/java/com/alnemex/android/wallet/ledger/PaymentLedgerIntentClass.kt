/*
 * Four intent classes, each paired with a fixed snake_case string in persistedValue.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentLedgerIntentClass(
    val persistedValue: String,
) {
    Economic("economic"),
    Internal("internal"),
    Communication("communication"),
    Unclassified("unclassified"),
}
