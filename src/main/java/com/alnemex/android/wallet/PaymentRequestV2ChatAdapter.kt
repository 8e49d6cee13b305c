/*
 * Converts payment requests and receipts between their signed canonical JSON form and chat message
 * text. Every codec failure is reported as the single transport error InvalidPayload. Outbound
 * text is checked against the codec's byte limit before it is sent. An inbound request goes
 * through four steps in a fixed order: parsing, a feature check for its network, validation
 * against the expected identity, and admission to the replay store.
 */
package com.alnemex.android.wallet

import kotlin.text.Charsets

object PaymentRequestV2ChatAdapter {
    /**
     * The limit is counted in UTF-8 bytes rather than characters, so text with many multibyte
     * characters can exceed it while having fewer than 4096 characters.
     */
    fun outboundPayload(request: PaymentRequestV2): String = request.canonicalSignedJson().also { payload ->
        if (payload.toByteArray(Charsets.UTF_8).size > PaymentRequestV2Codec.MAX_JSON_BYTES) {
            throw PaymentRequestV2TransportException(PaymentRequestV2TransportError.InvalidPayload)
        }
    }

    fun outboundPayload(receipt: PaymentReceiptV2): String = receipt.canonicalSignedJson().also { payload ->
        if (payload.toByteArray(Charsets.UTF_8).size > PaymentRequestV2Codec.MAX_JSON_BYTES) {
            throw PaymentRequestV2TransportException(PaymentRequestV2TransportError.InvalidPayload)
        }
    }

    fun parseRequest(content: String): PaymentRequestV2 =
        try {
            PaymentRequestV2Codec.parseCanonicalSignedJson(content)
        } catch (_: PaymentRequestV2Exception) {
            throw PaymentRequestV2TransportException(PaymentRequestV2TransportError.InvalidPayload)
        }

    fun parseReceipt(content: String): PaymentReceiptV2 =
        try {
            PaymentReceiptV2Codec.parseCanonicalSignedJson(content)
        } catch (_: PaymentReceiptV2Exception) {
            throw PaymentRequestV2TransportException(PaymentRequestV2TransportError.InvalidPayload)
        }

    /**
     * Each earlier step throws on failure, so the store only ever receives a request that has
     * passed parsing, the feature check and validation. The Disabled check needs the parsed
     * network, which is why it has to come after parsing.
     */
    suspend fun validateAndAdmitRequest(
        content: String,
        expectedIdentityAddress: String,
        expectedIdentityPublicKeyHex: String,
        walletRootId: String,
        direction: PaymentRequestDirection,
        nowMillis: Long,
        admittedAtMillis: Long,
        configuration: WalletV2FeatureConfiguration,
        crypto: PaymentRequestV2Crypto = NativePaymentRequestV2Crypto,
        store: PaymentRequestReplayStore,
    ): ValidatedPaymentRequestV2 {
        val request = parseRequest(content)
        if (!PaymentRequestV2Availability.isEnabled(configuration, request.network)) {
            throw PaymentRequestV2TransportException(PaymentRequestV2TransportError.Disabled)
        }
        val validated = ValidatedPaymentRequestV2.validate(
            request = request,
            expectedIdentityAddress = expectedIdentityAddress,
            expectedIdentityPublicKeyHex = expectedIdentityPublicKeyHex,
            nowMillis = nowMillis,
            crypto = crypto,
        )
        store.admit(walletRootId, direction, validated, admittedAtMillis)
        return validated
    }
}
