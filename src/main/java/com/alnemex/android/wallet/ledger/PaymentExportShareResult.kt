/*
 * Models the outcome of preparing a share: disabled, failed with a product failure code, or ready
 * with a share package.
 */
package com.alnemex.android.wallet.ledger

public sealed interface PaymentExportShareResult {
    public data object Disabled : PaymentExportShareResult

    public data class Failure(
        val code: PaymentExportProductFailureCode,
    ) : PaymentExportShareResult

    public data class Ready(
        val sharePackage: PaymentExportSharePackage,
    ) : PaymentExportShareResult
}
