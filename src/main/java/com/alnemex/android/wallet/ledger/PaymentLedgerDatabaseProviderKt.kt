/*
 * Returns the first PaymentLedgerStoreException in the cause chain, or else wraps the throwable as
 * LocalStorage.
 */
package com.alnemex.android.wallet.ledger

internal fun Throwable.paymentLedgerStoreException(): PaymentLedgerStoreException =
    generateSequence(this) { it.cause }
        .filterIsInstance<PaymentLedgerStoreException>()
        .firstOrNull()
        ?: PaymentLedgerStoreException(PaymentLedgerStoreFailure.LocalStorage, this)
