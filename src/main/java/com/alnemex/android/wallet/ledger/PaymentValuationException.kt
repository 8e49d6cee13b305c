package com.alnemex.android.wallet.ledger

/**
 * Throws a failure code as an IllegalArgumentException whose message is its persisted string.
 */
internal class PaymentValuationException(val code: PaymentValuationFailureCode) :
    IllegalArgumentException(code.persistedValue)
