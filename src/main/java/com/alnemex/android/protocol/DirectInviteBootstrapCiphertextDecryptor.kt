package com.alnemex.android.protocol

interface DirectInviteBootstrapCiphertextDecryptor {
    /**
     * A null result reports that the ciphertext could not be decrypted.
     */
    fun decrypt(ciphertext: ByteArray): ByteArray?
}
