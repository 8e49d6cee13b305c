/*
 * Pluggable payload encryption; decrypt must receive the same aad that encrypt used.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsPendingRevealEncryptionCodec {
    fun encrypt(plaintext: ByteArray, aad: ByteArray): ByteArray

    fun decrypt(encryptedPayload: ByteArray, aad: ByteArray): ByteArray
}
