/*
 * Pairs a payment receipt with the chat payload text that goes with it.
 */
package com.alnemex.android.wallet

data class PreparedPaymentReceiptV2(
    val receipt: PaymentReceiptV2,
    val chatPayload: String,
)
