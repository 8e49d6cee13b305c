/*
 * Contract for encrypting and decrypting journal payloads, where each call also takes AAD bytes,
 * such as those the AAD codec builds from a row's metadata.
 */
package com.alnemex.android.wallet.kns

@SensitiveAndroidWallet
interface WalletKnsMediaUploadJournalEncryptionCodec {
    fun encrypt(
        plaintext: ByteArray,
        aad: ByteArray,
    ): ByteArray

    fun decrypt(
        encryptedPayload: ByteArray,
        aad: ByteArray,
    ): ByteArray
}
