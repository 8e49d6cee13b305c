package com.alnemex.android.wallet.ledger

/**
 * Returns Nothing, so it can end an expression such as `value ?: artifactFail(code)`.
 */
internal fun artifactFail(
    code: PaymentExportArtifactFailureCode,
): Nothing = throw PaymentExportArtifactException(code)

internal fun artifactFailure(
    code: PaymentExportArtifactFailureCode,
): PaymentExportArtifactResult.Failure = PaymentExportArtifactResult.Failure(code)
