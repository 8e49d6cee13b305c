/*
 * Supplies the hashing, script-hash and signature operations that validation receives as a
 * parameter.
 */
package com.alnemex.android.wallet

interface PaymentRequestV2Crypto {
    fun blake2b256Utf8Hex(value: String): String
    fun scriptPublicKeyHashHex(address: String): String
    fun verifyRawUtf8(publicKeyHex: String, message: String, signatureHex: String): Boolean
}
