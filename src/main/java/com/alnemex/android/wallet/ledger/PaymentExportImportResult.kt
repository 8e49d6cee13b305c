/*
 * Carries an import outcome: either the accepted document or one failure code, never both.
 */
package com.alnemex.android.wallet.ledger

/** Fail-closed import result. */
sealed interface PaymentExportImportResult {
    data class Imported(
        val document: PaymentExportDocument,
    ) : PaymentExportImportResult

    data class Failure(
        val code: PaymentExportImportFailureCode,
    ) : PaymentExportImportResult
}
