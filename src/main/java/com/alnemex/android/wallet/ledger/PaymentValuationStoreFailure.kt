/*
 * Kinds of store failure, each with a fixed string used as its persisted value.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentValuationStoreFailure(val persistedValue: String) {
    InvalidRequest("invalid_request"),
    NotFound("not_found"),
    InvalidState("invalid_state"),
    StorageConflict("storage_conflict"),
    UnsupportedSchema("unsupported_schema"),
    LocalStorage("local_storage"),
    AmountOverflow("amount_overflow"),
}
