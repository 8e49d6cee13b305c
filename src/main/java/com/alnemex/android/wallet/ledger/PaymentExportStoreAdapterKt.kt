/*
 * adapterFail throws a code as an exception that prepare converts back, while failure wraps a code
 * as a returned result.
 */
@file:JvmName("PaymentExportStoreAdapterKt")

package com.alnemex.android.wallet.ledger

internal fun adapterFail(
    code: PaymentExportStoreAdapterFailureCode
): Nothing = throw PaymentExportStoreAdapterException(code)

internal fun failure(
    code: PaymentExportStoreAdapterFailureCode
): PaymentExportStoreAdapterResult.Failure {
    return PaymentExportStoreAdapterResult.Failure(code)
}
