/*
 * Bundles a version 2 payment request with its chat payload string and QR link string as one
 * value.
 */
package com.alnemex.android.wallet

data class PreparedPaymentRequestV2(
    val request: PaymentRequestV2,
    val chatPayload: String,
    val qrLink: String,
)
