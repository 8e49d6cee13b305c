package com.alnemex.android.wallet.ledger

/** Stable store failures. Messages never contain persisted request, transaction, balance, or key material. */
enum class PaymentLedgerStoreFailure(val persistedValue: String) {
    /**
     * These strings are the stable codes; renaming a constant must not change them.
     */
    InvalidRequest("invalid_request"),
    InvalidState("invalid_state"),
    StorageConflict("storage_conflict"),
    NotFound("not_found"),
    AmountOverflow("amount_overflow"),
    UnsupportedSchema("unsupported_schema"),
    /**
     * Its code is storage_failure, not derived from the constant name.
     */
    LocalStorage("storage_failure"),
}
