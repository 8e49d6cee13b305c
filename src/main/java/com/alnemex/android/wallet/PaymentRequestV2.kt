/*
 * Holds a signed payment request and builds its canonical JSON through PaymentRequestV2Codec, with
 * and without the identity signature, plus the text that gets signed.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork

data class PaymentRequestV2(
    val requestId: String,
    val network: CoreNetwork,
    val recipientAddress: String,
    val recipientScriptPublicKeyHash: String,
    val amountSompi: Long?,
    val memo: String?,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val nonce: String,
    val identityAddress: String,
    val identitySignature: String
) {
    fun canonicalUnsignedJson(): String =
        PaymentRequestV2Codec.canonicalJson(this, includeSignature = false)

    fun canonicalSignedJson(): String =
        PaymentRequestV2Codec.canonicalJson(this, includeSignature = true)

    /**
     * The domain string and a newline come before the unsigned JSON, so the signature never covers
     * itself.
     */
    fun signableMessage(): String = "$signatureDomain\n${canonicalUnsignedJson()}"

    companion object {
        const val type = "alnemex_payment_request_v2"
        const val version = 2L
        const val payloadKind = "alnemex/payment-request-v2"
        const val signatureAlgorithm = "alnemex-wallet-schnorr-v1"
        const val signatureDomain = "ALNEMEX_PAYMENT_REQUEST_V2"
        const val maximumPayloadBytes = 4096
        /**
         * Durations are in milliseconds: 3,600,000 is one hour, 604,800,000 is seven days and
         * 300,000 is five minutes.
         */
        const val defaultLifetimeMillis = 60L * 60L * 1000L
        const val maximumLifetimeMillis = 7L * 24L * 60L * 60L * 1000L
        const val maximumFutureSkewMillis = 5L * 60L * 1000L
    }
}
