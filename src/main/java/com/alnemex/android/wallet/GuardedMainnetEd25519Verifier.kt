/*
 * Checks an Ed25519 signature over a message against a raw 32-byte public key and reports one of
 * three outcomes. The raw key is joined to a fixed prefix to form an X.509 key spec. The
 * configured provider turns that spec into a PublicKey, which then verifies the signature.
 */
package com.alnemex.android.wallet

import java.security.KeyFactory
import java.security.Provider
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

import org.bouncycastle.jce.provider.BouncyCastleProvider

class GuardedMainnetEd25519Verifier(
    private val provider: Provider = BouncyCastleProvider(),
) {
    fun verify(rawPublicKey: ByteArray, message: ByteArray, signatureBytes: ByteArray): GuardedMainnetEd25519Result {
        // A key of any length other than 32 bytes is rejected before a key spec is built.
        if (rawPublicKey.size != rawPublicKeyBytes) return GuardedMainnetEd25519Result.InvalidPublicKey
        // If the provider cannot parse the key, the exception is caught and InvalidPublicKey is
        // returned.
        val publicKey: PublicKey = runCatching {
            KeyFactory.getInstance("Ed25519", provider).generatePublic(X509EncodedKeySpec(ed25519SubjectPublicKeyInfoPrefix + rawPublicKey))
        }.getOrElse { return GuardedMainnetEd25519Result.InvalidPublicKey }
        // Any exception during verification, such as a badly encoded signature, counts as false,
        // so the result is InvalidSignature rather than a throw.
        val valid = runCatching {
            Signature.getInstance("Ed25519", provider).apply {
                initVerify(publicKey)
                update(message)
            }.verify(signatureBytes)
        }.getOrDefault(false)
        return if (valid) GuardedMainnetEd25519Result.Valid else GuardedMainnetEd25519Result.InvalidSignature
    }

    private companion object {
        const val rawPublicKeyBytes = 32
        // DER SubjectPublicKeyInfo header that wraps a raw 32-byte Ed25519 key.
        val ed25519SubjectPublicKeyInfoPrefix = byteArrayOf(
            0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00,
        )
    }
}
