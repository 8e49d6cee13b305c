/*
 * Carries a failure code and uses its persisted value as the exception message.
 */
package com.alnemex.android.wallet.ledger

class PaymentExportArtifactException(
    val code: PaymentExportArtifactFailureCode,
) : IllegalStateException(code.persistedValue)
