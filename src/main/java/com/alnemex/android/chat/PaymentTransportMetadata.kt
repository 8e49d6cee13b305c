/*
 * Bundles a transport payload with optional KAS and sompi amount strings.
 */
package com.alnemex.android.chat

internal data class PaymentTransportMetadata(
    val transportPayload: String,
    val amountKas: String?,
    val amountSompi: String?,
)
