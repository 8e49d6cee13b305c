/*
 * Pairs a status code with a raw response body string.
 */
package com.alnemex.android.pos

data class PaymentInvoiceResponse(
    val statusCode: Int,
    val body: String,
)
