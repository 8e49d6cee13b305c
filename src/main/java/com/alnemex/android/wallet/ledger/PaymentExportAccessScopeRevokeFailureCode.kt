/*
 * Reasons a scope revocation can fail, each paired with a fixed snake_case string that stays the
 * same if a constant is renamed.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentExportAccessScopeRevokeFailureCode(val persistedValue: String) {
    InvalidRequest("invalid_request"),
    UnknownScope("unknown_scope"),
    NetworkMismatch("network_mismatch"),
    Expired("expired"),
    AlreadyRevoked("already_revoked"),
    AlreadyConsumed("already_consumed"),
    SecretStoreFailure("secret_store_failure"),
}
