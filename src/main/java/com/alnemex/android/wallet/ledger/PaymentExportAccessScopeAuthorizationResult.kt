/*
 * Outcome of authorizing a payment export access scope: disabled, authorized with the granted
 * scope, or failed with a reason code.
 */
package com.alnemex.android.wallet.ledger

sealed interface PaymentExportAccessScopeAuthorizationResult {
    data object Disabled : PaymentExportAccessScopeAuthorizationResult

    data class Authorized(
        val scope: PaymentExportAccessScope,
    ) : PaymentExportAccessScopeAuthorizationResult

    data class Failure(
        val code: PaymentExportAccessScopeAuthorizationFailureCode,
    ) : PaymentExportAccessScopeAuthorizationResult
}
