/*
 * Keeps private copies of the ciphertext-with-tag and the nonce, and copies again on each read so
 * callers never share the stored arrays.
 */
package com.alnemex.android.growth

class DirectInviteRecoveryV3EncryptedEnvelope(
    ciphertextAndTag: ByteArray,
    nonce: ByteArray
) {
    private val frozenCiphertextAndTag = ciphertextAndTag.copyOf()
    private val frozenNonce = nonce.copyOf()

    fun ciphertextAndTag(): ByteArray = frozenCiphertextAndTag.copyOf()

    fun nonce(): ByteArray = frozenNonce.copyOf()
}
