/*
 * Payment categories, each paired with a fixed lowercase string kept separate from the constant's
 * own name.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentLedgerClassification(
    val persistedValue: String,
) {
    Purchase("purchase"),
    Sale("sale"),
    Income("income"),
    Gift("gift"),
    Refund("refund"),
    Transfer("transfer"),
    Unknown("unknown"),
}
