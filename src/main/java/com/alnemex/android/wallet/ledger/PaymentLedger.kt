/*
 * Throws PaymentLedgerException with the given code; the Nothing return type lets callers use it
 * as an expression.
 */
package com.alnemex.android.wallet.ledger

internal fun paymentLedgerFail(code: PaymentLedgerFailureCode): Nothing =
    throw PaymentLedgerException(code)
