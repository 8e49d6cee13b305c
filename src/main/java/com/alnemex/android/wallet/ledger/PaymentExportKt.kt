/*
 * Throws PaymentExportException with the given code; returns Nothing for expression use.
 */
package com.alnemex.android.wallet.ledger

internal fun paymentExportFail(code: PaymentExportFailureCode): Nothing =
    throw PaymentExportException(code)
