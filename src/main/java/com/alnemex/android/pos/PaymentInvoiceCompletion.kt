/*
 * Carries a transaction id, a paid-at string and an optional payer address.
 */
package com.alnemex.android.pos

data class PaymentInvoiceCompletion(
    val transactionId: String,
    val paidAt: String,
    val paidByAddress: String?,
)
