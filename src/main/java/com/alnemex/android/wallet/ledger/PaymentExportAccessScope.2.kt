package com.alnemex.android.wallet.ledger

/**
 * Both helpers return the narrow Failure type, not the sealed result interface.
 */
internal fun authorizationFailure(
    code: PaymentExportAccessScopeAuthorizationFailureCode,
): PaymentExportAccessScopeAuthorizationResult.Failure =
    PaymentExportAccessScopeAuthorizationResult.Failure(code)

internal fun revokeFailure(
    code: PaymentExportAccessScopeRevokeFailureCode,
): PaymentExportAccessScopeRevokeResult.Failure =
    PaymentExportAccessScopeRevokeResult.Failure(code)
