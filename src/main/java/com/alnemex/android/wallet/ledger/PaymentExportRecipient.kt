/*
 * Names export destinations, each with a fixed string value; the native share sheet is the only
 * entry.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentExportRecipient(
    val persistedValue: String,
) {
    NativeShareSheet(
        persistedValue = "native_share_sheet",
    ),
}
