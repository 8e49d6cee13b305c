/*
 * Encrypts a UTF-8 string for a hex-encoded recipient public key; it is the sealer's replaceable
 * encryption step.
 */
package com.alnemex.android.growth

interface DirectInviteRecoveryV3InitialKasiaSealPrimitive {
    fun encryptUtf8(
        recipientPublicKeyHex: String,
        plaintext: String,
    ): DirectInviteRecoveryV3KasiaCiphertext
}
