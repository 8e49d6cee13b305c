/*
 * Seals pending reveal data with AES-GCM in the same envelope layout as the journal codec, but
 * with its own magic value and a 524,288-byte plaintext limit. encrypt writes magic, version, IV
 * length, IV, ciphertext length and ciphertext. decrypt parses and bounds-checks that layout
 * before opening it with the given AAD. The key comes from getOrCreateKey on each call, with no
 * algorithm or length check.
 */
package com.alnemex.android.wallet.kns

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

class WalletKnsAesGcmPendingRevealEncryptionCodec(
    private val keyProvider: WalletKnsPendingRevealSecretKeyProvider,
) : WalletKnsPendingRevealEncryptionCodec {

    override fun encrypt(plaintext: ByteArray, aad: ByteArray): ByteArray {
        // Plaintext may be 1 to 524,288 bytes and AAD 1 to MaximumAadBytes.
        if (
            plaintext.isEmpty() ||
            plaintext.size > 524_288 ||
            aad.isEmpty() ||
            aad.size > MaximumAadBytes
        ) {
            throw WalletKnsPendingRevealCodecException()
        }
        val cipher = Cipher.getInstance(Transformation)
        // The provider generates the IV because no parameter spec is given; it is read back after
        // doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, keyProvider.getOrCreateKey())
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plaintext)
        val iv = cipher.iv ?: throw WalletKnsPendingRevealCodecException()
        if (iv.size !in MinimumIvBytes..MaximumIvBytes || ciphertext.size !in MinimumCiphertextBytes..MaximumCiphertextBytes) {
            throw WalletKnsPendingRevealCodecException()
        }
        // A 12-byte IV over a 524,288-byte plaintext gives a 524,304-byte ciphertext and a
        // 524,332-byte envelope.
        return ByteArrayOutputStream().use { out ->
            DataOutputStream(out).use { stream ->
                stream.writeInt(EnvelopeMagic)
                stream.writeInt(EnvelopeVersion)
                stream.writeInt(iv.size)
                stream.write(iv)
                stream.writeInt(ciphertext.size)
                stream.write(ciphertext)
            }
            out.toByteArray()
        }
    }

    override fun decrypt(encryptedPayload: ByteArray, aad: ByteArray): ByteArray {
        if (
            encryptedPayload.isEmpty() ||
            encryptedPayload.size > MaximumEnvelopeBytes ||
            aad.isEmpty() ||
            aad.size > MaximumAadBytes
        ) {
            throw WalletKnsPendingRevealCodecException()
        }
        val stream = DataInputStream(ByteArrayInputStream(encryptedPayload))
        // A payload shorter than these reads makes DataInputStream throw EOFException rather than
        // a codec exception.
        if (stream.readInt() != EnvelopeMagic || stream.readInt() != EnvelopeVersion) {
            throw WalletKnsPendingRevealCodecException()
        }
        val ivSize = stream.readInt()
        if (ivSize !in MinimumIvBytes..MaximumIvBytes) throw WalletKnsPendingRevealCodecException()
        val iv = ByteArray(ivSize)
        stream.readFully(iv)
        val ciphertextSize = stream.readInt()
        // The declared length must equal the remaining bytes, so truncated or padded envelopes
        // fail.
        if (
            ciphertextSize !in MinimumCiphertextBytes..MaximumCiphertextBytes ||
            ciphertextSize != stream.available()
        ) {
            throw WalletKnsPendingRevealCodecException()
        }
        val ciphertext = ByteArray(ciphertextSize)
        stream.readFully(ciphertext)
        if (stream.available() != 0) throw WalletKnsPendingRevealCodecException()

        val cipher = Cipher.getInstance(Transformation)
        cipher.init(
            Cipher.DECRYPT_MODE,
            keyProvider.getOrCreateKey(),
            GCMParameterSpec(GcmTagBits, iv),
        )
        cipher.updateAAD(aad)
        // doFinal verifies the 128-bit tag over ciphertext and AAD, so a mismatched AAD or altered
        // byte fails here.
        val plaintext = cipher.doFinal(ciphertext)
        if (plaintext.isEmpty() || plaintext.size > 524_288) {
            throw WalletKnsPendingRevealCodecException()
        }
        return plaintext
    }

    private companion object {
        const val Transformation = "AES/GCM/NoPadding"
        const val GcmTagBits = 128
        const val MinimumIvBytes = 12
        const val MaximumIvBytes = 32
        /**
         * One plaintext byte plus the 16-byte tag.
         */
        const val MinimumCiphertextBytes = 17
        // Largest plaintext plus the 16-byte GCM tag.
        const val MaximumCiphertextBytes = 524_288 + 16
        // Magic, version and two length fields, the largest IV, then the ciphertext.
        const val MaximumEnvelopeBytes = 16 + MaximumIvBytes + 4 + MaximumCiphertextBytes
        const val MaximumAadBytes = 4_096
        const val EnvelopeMagic = 0x4B505231
        const val EnvelopeVersion = 1
    }
}
