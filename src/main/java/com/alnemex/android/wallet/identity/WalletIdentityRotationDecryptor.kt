/*
 * Turns a hex ciphertext string into decrypted text, through one function.
 */
package com.alnemex.android.wallet.identity

fun interface WalletIdentityRotationDecryptor {
    fun decrypt(ciphertextHex: String): String
}
