/*
 * Implements PaymentRequestV2Crypto. It hashes an address's script public key, hashes UTF-8 text
 * with BLAKE2b-256, and checks a signature over a raw UTF-8 message. Each result comes from
 * NativeAlneMexCore and is returned as it is.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore

/**
 * Each call goes straight to NativeAlneMexCore; no argument checking is done here.
 */
object NativePaymentRequestV2Crypto : PaymentRequestV2Crypto {
    override fun scriptPublicKeyHashHex(address: String): String {
        return NativeAlneMexCore.kaspaScriptPublicKeyHashHex(address)
    }

    override fun blake2b256Utf8Hex(value: String): String {
        return NativeAlneMexCore.blake2b256Utf8Hex(value)
    }

    override fun verifyRawUtf8(
        publicKeyHex: String,
        message: String,
        signatureHex: String,
    ): Boolean {
        return NativeAlneMexCore.verifyRawUtf8Schnorr(publicKeyHex, message, signatureHex)
    }
}
