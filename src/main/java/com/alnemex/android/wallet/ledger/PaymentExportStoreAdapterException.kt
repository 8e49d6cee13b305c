/*
 * Carries a failure code as an exception, with its persisted value as the message.
 */
package com.alnemex.android.wallet.ledger

class PaymentExportStoreAdapterException(
    val code: PaymentExportStoreAdapterFailureCode,
    cause: Throwable? = null
) : IllegalStateException(code.persistedValue, cause)
