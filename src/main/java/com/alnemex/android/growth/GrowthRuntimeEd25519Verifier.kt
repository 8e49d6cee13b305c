package com.alnemex.android.growth

import java.security.KeyFactory
import java.security.Provider
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Verifies Ed25519 signatures made with a raw 32-byte public key. Any failure counts as an
 * invalid signature.
 */
class GrowthRuntimeEd25519Verifier(
    private val provider: Provider = BouncyCastleProvider()
) {
    fun verify(
        rawPublicKey: ByteArray,
        message: ByteArray,
        signatureBytes: ByteArray
    ): Boolean = runCatching {
        // Ed25519 public keys are 32 bytes and signatures 64 bytes.
        val rawKeyIsAcceptable = rawPublicKey.size == 32
        val signatureIsAcceptable = signatureBytes.size == 64
        // Wrong lengths are rejected before any provider call, so a malformed key or signature
        // returns false without throwing.
        if (!rawKeyIsAcceptable || !signatureIsAcceptable) return@runCatching false

        val keyFactory = KeyFactory.getInstance("Ed25519", provider)
        // The provider only accepts encoded keys. The 12-byte prefix plus the 32-byte raw key
        // gives 44 bytes, which matches the outer length 0x2A (42) plus its two header bytes.
        val publicKey = keyFactory.generatePublic(
            X509EncodedKeySpec(Ed25519SubjectPublicKeyInfoPrefix + rawPublicKey)
        )
        // Any exception from key parsing or verification is turned into false by getOrDefault.
        Signature.getInstance("Ed25519", provider).run {
            initVerify(publicKey)
            update(message)
            verify(signatureBytes)
        }
    }.getOrDefault(false)

    private companion object {
        // SEQUENCE { SEQUENCE { OID 1.3.101.112 }, BIT STRING { 33 octets } }.
        val Ed25519SubjectPublicKeyInfoPrefix = byteArrayOf(
            0x30,
            0x2A,
            0x30,
            0x05,
            0x06,
            0x03,
            0x2B,
            0x65,
            0x70,
            0x03,
            0x21,
            0x00
        )
    }
}
