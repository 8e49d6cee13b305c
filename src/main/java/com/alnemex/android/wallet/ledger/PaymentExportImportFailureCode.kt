/*
 * Lists the reasons an imported payment export is rejected, each with a persisted string.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentExportImportFailureCode(val persistedValue: String) {
    InputTooLarge("input_too_large"),
    InvalidEncoding("invalid_encoding"),
    InvalidDocument("invalid_document"),
    NonCanonicalDocument("noncanonical_document")
}
