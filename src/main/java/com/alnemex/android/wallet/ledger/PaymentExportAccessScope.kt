/*
 * Holds an issued export access scope, which only this module can construct, and two helpers that
 * wrap failure codes in the Failure variants of the authorization and revoke results.
 */
package com.alnemex.android.wallet.ledger

/** Export access scope tied to a binding and a validity window. */
@ConsistentCopyVisibility
data class PaymentExportAccessScope internal constructor(
    val scopeId: String,
    val binding: PaymentExportAccessScopeBinding,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
    val nonce: String,
    val canonicalPayload: String,
)

/**
 * Lets callers return a typed authorization Failure from a code in one expression.
 */
internal fun authorizationFailure(
    code: PaymentExportAccessScopeAuthorizationFailureCode,
): PaymentExportAccessScopeAuthorizationResult.Failure =
    PaymentExportAccessScopeAuthorizationResult.Failure(code)

internal fun revokeFailure(
    code: PaymentExportAccessScopeRevokeFailureCode,
): PaymentExportAccessScopeRevokeResult.Failure =
    PaymentExportAccessScopeRevokeResult.Failure(code)
