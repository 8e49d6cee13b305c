/*
 * Holds a receipt's fields and builds its canonical JSON forms through PaymentReceiptV2Codec. The
 * signable message is signatureDomain, a newline, then the unsigned JSON, so the signature never
 * covers itself.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork

/** Signed proof of payment for one payment request. */
data class PaymentReceiptV2(
    val requestId: String,
    val requestHash: String,
    val txId: String,
    val network: CoreNetwork,
    val recipientAddress: String,
    val amountSompi: Long,
    val paidAtMillis: Long,
    val payerIdentityAddress: String,
    val payerIdentitySignature: String,
) {
    fun canonicalUnsignedJson(): String =
        PaymentReceiptV2Codec.canonicalJson(this, includeSignature = false)

    fun canonicalSignedJson(): String =
        PaymentReceiptV2Codec.canonicalJson(this, includeSignature = true)

    /**
     * The domain prefix means a signature made over this message cannot be reused as a signature
     * over the bare receipt JSON.
     */
    fun signableMessage(): String =
        "$signatureDomain\n${canonicalUnsignedJson()}"

    companion object {
        const val type = "alnemex_payment_receipt_v2"
        const val version = 2L
        const val payloadKind = "alnemex/payment-receipt-v2"
        const val signatureDomain = "ALNEMEX_PAYMENT_RECEIPT_V2"
        const val signatureAlgorithm = "alnemex-wallet-schnorr-v1"
    }
}
