/*
 * Outcome of preparing an export preview: a ready preview, a failure carrying a product code, or
 * disabled.
 */
package com.alnemex.android.wallet.ledger

sealed interface PaymentExportPreviewResult {
    data class Prepared(val preview: PaymentExportPreview) : PaymentExportPreviewResult
    data class Failure(val code: PaymentExportProductFailureCode) : PaymentExportPreviewResult
    data object Disabled : PaymentExportPreviewResult
}
