/*
 * Adapts the native core's Kasia UTF-8 encryption to the seal-primitive interface and returns the
 * hex and Base64 ciphertexts unchanged. It keeps no state of its own.
 */
package com.alnemex.android.growth

import com.alnemex.android.core.NativeAlneMexCore

object NativeDirectInviteRecoveryV3InitialKasiaSealPrimitive :
    DirectInviteRecoveryV3InitialKasiaSealPrimitive {
    override fun encryptUtf8(
        recipientPublicKeyHex: String,
        plaintext: String,
    ): DirectInviteRecoveryV3KasiaCiphertext {
        // Encryption happens in NativeAlneMexCore; this only copies both encodings into the result
        // type.
        val encrypted = NativeAlneMexCore.encryptKasiaUtf8(
            recipientPublicKeyHex = recipientPublicKeyHex,
            plaintext = plaintext,
        )
        return DirectInviteRecoveryV3KasiaCiphertext(
            encryptedHex = encrypted.encryptedHex,
            encryptedBase64 = encrypted.encryptedBase64,
        )
    }
}
