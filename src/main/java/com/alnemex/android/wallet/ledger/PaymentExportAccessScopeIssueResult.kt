/*
 * Result of issuing an export access scope: the issued scope with its bearer token, a coded
 * failure, or disabled.
 */
package com.alnemex.android.wallet.ledger

sealed interface PaymentExportAccessScopeIssueResult {
    data class Issued(
        val scope: PaymentExportAccessScope,
        val bearerToken: String,
    ) : PaymentExportAccessScopeIssueResult

    data class Failure(
        val code: PaymentExportAccessScopeIssueFailureCode,
    ) : PaymentExportAccessScopeIssueResult

    data object Disabled : PaymentExportAccessScopeIssueResult
}
