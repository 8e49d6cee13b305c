/*
 * Result of revoking an export access scope: revoked, failed with a revoke failure code, or
 * disabled.
 */
package com.alnemex.android.wallet.ledger

sealed interface PaymentExportAccessScopeRevokeResult {
    data object Revoked : PaymentExportAccessScopeRevokeResult

    data class Failure(
        val code: PaymentExportAccessScopeRevokeFailureCode,
    ) : PaymentExportAccessScopeRevokeResult

    data object Disabled : PaymentExportAccessScopeRevokeResult
}
