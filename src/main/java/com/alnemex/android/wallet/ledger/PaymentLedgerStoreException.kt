/*
 * Carries a store failure as an IllegalStateException whose message is the failure's persisted
 * value.
 */
package com.alnemex.android.wallet.ledger

class PaymentLedgerStoreException(
    val failure: PaymentLedgerStoreFailure,
    cause: Throwable? = null,
) : IllegalStateException(failure.persistedValue, cause)
