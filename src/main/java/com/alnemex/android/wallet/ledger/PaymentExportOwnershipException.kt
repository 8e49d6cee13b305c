/*
 * An IllegalArgumentException whose message is the failure code's persisted string.
 */
package com.alnemex.android.wallet.ledger

class PaymentExportOwnershipException(
    val code: PaymentExportOwnershipFailureCode
) : IllegalArgumentException(code.persistedValue)
