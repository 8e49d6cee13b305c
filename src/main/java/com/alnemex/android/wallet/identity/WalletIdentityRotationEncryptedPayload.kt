/*
 * Carries a key id and hex ciphertext; the algorithm and nonce labels are fixed constants.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityRotationEncryptedPayload(
    val keyId: String,
    val ciphertextHex: String
) {
    companion object {
        const val Algorithm = "kasia-ecies-hex-v1"
        const val Nonce = "embedded"
    }
}
