package com.alnemex.android.protocol

interface DirectInviteBootstrapCiphertextDecryptor {
    /**
     * The result is non-null, so failure cannot be reported as null.
     */
    fun decrypt(ciphertext: ByteArray): ByteArray
}
