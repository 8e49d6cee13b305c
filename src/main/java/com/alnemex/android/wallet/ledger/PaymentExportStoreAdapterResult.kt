/*
 * The outcomes of prepare: Disabled from the registry, Prepared with the built export, or Failure
 * with a code.
 */
package com.alnemex.android.wallet.ledger

sealed interface PaymentExportStoreAdapterResult {
    data object Disabled : PaymentExportStoreAdapterResult
    data class Prepared(
        val export: PreparedPaymentExport
    ) : PaymentExportStoreAdapterResult

    data class Failure(
        val code: PaymentExportStoreAdapterFailureCode
    ) : PaymentExportStoreAdapterResult
}
