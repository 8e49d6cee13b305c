package com.alnemex.android.wallet.ledger

/** Failure whose message is only the failure code's persisted value. */
class PaymentLedgerException(val code: PaymentLedgerFailureCode) : IllegalStateException(code.persistedValue)
