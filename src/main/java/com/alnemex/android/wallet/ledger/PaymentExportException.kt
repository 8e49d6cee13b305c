/*
 * Signals a failed payment export and carries a typed failure code.
 */
package com.alnemex.android.wallet.ledger

/**
 * The exception message is the code's persisted string.
 */
internal class PaymentExportException(
    val code: PaymentExportFailureCode
) : IllegalArgumentException(code.persistedValue)
