/*
 * Possible outcomes of an export cleanup: finished, nothing pending to finish, or failed with a
 * product failure code.
 */
package com.alnemex.android.wallet.ledger

sealed interface PaymentExportCleanupResult {
    data object Finished : PaymentExportCleanupResult
    data object NothingToFinish : PaymentExportCleanupResult
    data class Failure(val code: PaymentExportProductFailureCode) : PaymentExportCleanupResult
}
