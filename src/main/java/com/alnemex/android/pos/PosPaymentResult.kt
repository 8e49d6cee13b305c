/*
 * Pairs a transaction id with its invoice record, which may be null.
 */
package com.alnemex.android.pos

data class PosPaymentResult(
    val txId: String,
    val invoice: PaymentInvoiceRecord?
)
