/*
 * Lists the reasons an export access scope authorization can fail, each paired with the fixed
 * string that is persisted for it.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentExportAccessScopeAuthorizationFailureCode(
    val persistedValue: String,
) {
    InvalidRequest("invalid_request"),
    UnknownScope("unknown_scope"),
    InvalidToken("invalid_token"),
    BindingMismatch("binding_mismatch"),
    NotYetValid("not_yet_valid"),
    Expired("expired"),
    Revoked("revoked"),
    Replay("replay"),
    SecretStoreFailure("secret_store_failure"),
}
