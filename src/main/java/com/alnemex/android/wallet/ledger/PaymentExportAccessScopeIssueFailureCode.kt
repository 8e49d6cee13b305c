/*
 * Reasons issuing a scope can fail, each paired with a fixed lowercase string.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentExportAccessScopeIssueFailureCode(
    val persistedValue: String,
) {
    InvalidRequest("invalid_request"),
    InvalidToken("invalid_token"),
    Collision("collision"),
    CapacityExceeded("capacity_exceeded"),
    SecretStoreFailure("secret_store_failure"),
}
