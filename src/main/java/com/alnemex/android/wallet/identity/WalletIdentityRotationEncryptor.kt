/*
 * Encrypts plaintext for a recipient's hex public key, returning a string.
 */
package com.alnemex.android.wallet.identity

interface WalletIdentityRotationEncryptor {
    fun encrypt(recipientPublicKeyHex: String, plaintext: String): String
}
