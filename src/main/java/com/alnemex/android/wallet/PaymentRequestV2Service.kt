/*
 * Builds and signs payment requests and the receipts that answer them. Addresses, ids and hex
 * fields are lowercased first, and the signature field stays empty while the signing message is
 * built. The caller's signer function receives that message, and its result is lowercased and
 * stored. The codec then validates the signed object, so a bad signature throws here instead of
 * being returned.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import java.security.SecureRandom
import java.util.UUID

class PaymentRequestV2Service(
    private val crypto: PaymentRequestV2Crypto = NativePaymentRequestV2Crypto,
    private val secureRandom: SecureRandom = SecureRandom(),
) {
    fun createRequest(
        network: CoreNetwork,
        recipientAddress: String,
        amountSompi: Long?,
        memo: String?,
        createdAtMillis: Long,
        expiresAtMillis: Long,
        identityAddress: String,
        identityPublicKeyHex: String,
        signer: (String) -> String,
        requestId: String? = null,
        nonce: String? = null,
    ): PaymentRequestV2 {
        val normalizedRecipient = recipientAddress.trim().lowercase()
        // When no id is given, one is made from "kpr2_" and a random UUID without dashes (32 hex
        // characters), and the nonce falls back to 16 secure random bytes.
        val unsigned = PaymentRequestV2(
            requestId = requestId ?: "kpr2_" + UUID.randomUUID().toString().replace("-", ""),
            network = network,
            recipientAddress = normalizedRecipient,
            recipientScriptPublicKeyHash = crypto.scriptPublicKeyHashHex(normalizedRecipient).lowercase(),
            amountSompi = amountSompi,
            memo = memo,
            createdAtMillis = createdAtMillis,
            expiresAtMillis = expiresAtMillis,
            nonce = (nonce ?: secureNonceHex()).lowercase(),
            identityAddress = identityAddress.trim().lowercase(),
            identitySignature = "",
        )
        // The signable message is taken from the unsigned copy, whose signature is still empty.
        val signed = unsigned.copy(identitySignature = signer(unsigned.signableMessage()).lowercase())
        PaymentRequestV2Codec.validate(signed, identityAddress, identityPublicKeyHex, createdAtMillis, crypto)
        return signed
    }

    fun createReceipt(
        request: PaymentRequestV2,
        txId: String,
        amountSompi: Long,
        paidAtMillis: Long,
        payerIdentityAddress: String,
        payerIdentityPublicKeyHex: String,
        signer: (String) -> String,
    ): PaymentReceiptV2 {
        // The requestHash ties the receipt to the request's exact canonical signed JSON, so any
        // change to a field of the request changes the hash.
        val unsigned = PaymentReceiptV2(
            requestId = request.requestId,
            requestHash = crypto.blake2b256Utf8Hex(request.canonicalSignedJson()).lowercase(),
            txId = txId.lowercase(),
            network = request.network,
            recipientAddress = request.recipientAddress,
            amountSompi = amountSompi,
            paidAtMillis = paidAtMillis,
            payerIdentityAddress = payerIdentityAddress.trim().lowercase(),
            payerIdentitySignature = "",
        )
        val signed = unsigned.copy(payerIdentitySignature = signer(unsigned.signableMessage()).lowercase())
        // Validation is given the request as well, so a receipt is checked against the request it
        // claims to answer.
        PaymentReceiptV2Codec.validate(signed, request, payerIdentityAddress, payerIdentityPublicKeyHex, crypto)
        return signed
    }

    /**
     * 16 random bytes give a 32-character lowercase hex nonce.
     */
    private fun secureNonceHex(): String {
        return ByteArray(16).also(secureRandom::nextBytes).toHex()
    }
}
