/*
 * Exception that carries a store failure and uses its persisted value as the message.
 */
package com.alnemex.android.wallet.ledger

class PaymentValuationStoreException(
    val failure: PaymentValuationStoreFailure,
    cause: Throwable? = null,
) : IllegalStateException(failure.persistedValue, cause)
