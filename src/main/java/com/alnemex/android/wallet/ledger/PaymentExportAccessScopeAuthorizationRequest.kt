/*
 * Carries a scope id, bearer token, binding and current time for authorization.
 */
package com.alnemex.android.wallet.ledger

data class PaymentExportAccessScopeAuthorizationRequest(
    val scopeId: String,
    val bearerToken: String,
    val binding: PaymentExportAccessScopeBinding,
    val nowMillis: Long,
)
