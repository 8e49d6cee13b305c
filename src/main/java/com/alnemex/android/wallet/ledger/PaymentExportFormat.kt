/*
 * Names the two export encodings, each with a stored string value.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentExportFormat(val persistedValue: String) {
    Json("json"),
    Csv("csv")
}
