/*
 * Lists the valuation failure codes, each tied to a fixed lowercase string that the exception uses
 * as its message.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentValuationFailureCode(val persistedValue: String) {
    InvalidRequest("invalid_request"),
    AmountOverflow("amount_overflow"),
    MissingSource("missing_source"),
    InvalidRevision("invalid_revision"),
    LotMismatch("lot_mismatch"),
    InsufficientLots("insufficient_lots")
}
