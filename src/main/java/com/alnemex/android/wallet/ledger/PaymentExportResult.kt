/*
 * Models an export's outcome as exactly one of: a document, a coded failure, or disabled.
 */
package com.alnemex.android.wallet.ledger

sealed interface PaymentExportResult {
    data class Exported(
        val document: PaymentExportDocument,
    ) : PaymentExportResult

    data class Failure(
        val code: PaymentExportFailureCode,
    ) : PaymentExportResult

    data object Disabled : PaymentExportResult
}
