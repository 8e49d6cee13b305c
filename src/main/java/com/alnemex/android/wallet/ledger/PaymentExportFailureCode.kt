/*
 * Lists the reasons a payment export can fail, each with a fixed string for storage.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentExportFailureCode(val persistedValue: String) {
    InvalidRequest("invalid_request"),
    InconsistentData("inconsistent_data"),
    RecordLimitExceeded("record_limit_exceeded"),
    AmountOverflow("amount_overflow"),
    EncodedSizeExceeded("encoded_size_exceeded")
}
