/*
 * Wraps a payment request together with the lowercase hex hash of its canonical signed JSON. The
 * validate factory first runs the codec's checks against the expected identity address, public key
 * and current time. It hashes only after those checks, so a failed check throws before any hash is
 * computed.
 */
package com.alnemex.android.wallet

data class ValidatedPaymentRequestV2(
    val request: PaymentRequestV2,
    val canonicalSignedJsonHash: String,
) {
    companion object {
        /**
         * Validates the complete signed request plus its canonical BLAKE2b-256 hash. Callers must
         * reject the request when this factory throws.
         */
        fun validate(
            request: PaymentRequestV2,
            expectedIdentityAddress: String,
            expectedIdentityPublicKeyHex: String,
            nowMillis: Long,
            crypto: PaymentRequestV2Crypto,
        ): ValidatedPaymentRequestV2 {
            PaymentRequestV2Codec.validate(
                request = request,
                expectedIdentityAddress = expectedIdentityAddress,
                expectedIdentityPublicKeyHex = expectedIdentityPublicKeyHex,
                nowMillis = nowMillis,
                crypto = crypto,
            )
            // Lowercasing before the check lets an upper-case hex result from crypto pass.
            val hash = crypto.blake2b256Utf8Hex(request.canonicalSignedJson()).lowercase()
            if (!isLowerHex(hash, 32)) {
                throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidCanonicalHash)
            }
            return ValidatedPaymentRequestV2(request, hash)
        }
    }
}
