/*
 * Seals fixed-size secrets with AES-GCM under a key from the key provider, packs the IV and
 * ciphertext into a length-prefixed envelope, and unpacks and decrypts that envelope again. Both
 * directions must be given the same AAD bytes, or GCM authentication fails when decrypting. Each
 * header or size check that does not pass throws PaymentExportSecretStoreException. A new Cipher
 * is created on every call, so no cipher state is shared between calls.
 */
package com.alnemex.android.wallet.ledger

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

internal class PaymentExportAesGcmCipher(
    private val keyProvider: PaymentExportSecretKeyProvider,
) {
    fun encrypt(plaintext: ByteArray, aad: ByteArray): ByteArray {
        // Only 64-byte secrets are accepted, and the 16-byte GCM tag makes that 80 bytes of
        // ciphertext, the lower ciphertext bound.
        if (plaintext.size != 64 || aad.isEmpty() || aad.size > MaximumAadBytes) {
            throw PaymentExportSecretStoreException()
        }
        val cipher = Cipher.getInstance(Transformation)
        // No IV is passed in, so the provider picks a fresh one for each encryption, and decrypt
        // reads it back from the envelope.
        cipher.init(Cipher.ENCRYPT_MODE, keyProvider.key(allowCreation = true))
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plaintext)
        val iv = cipher.iv ?: throw PaymentExportSecretStoreException()
        // The output is checked against the same ranges that decrypt enforces, so any envelope
        // written here can be parsed back.
        if (iv.size !in MinimumIvBytes..MaximumIvBytes || ciphertext.size !in MinimumCiphertextBytes..MaximumCiphertextBytes) {
            throw PaymentExportSecretStoreException()
        }
        // Envelope layout: magic, version, IV length, IV, ciphertext length, ciphertext.
        return ByteArrayOutputStream().use { capacity ->
            DataOutputStream(capacity).use { output ->
                output.writeInt(EnvelopeMagic)
                output.writeInt(EnvelopeVersion)
                output.writeInt(iv.size)
                output.write(iv)
                output.writeInt(ciphertext.size)
                output.write(ciphertext)
            }
            // For example, a 12-byte IV and 80-byte ciphertext give 4+4+4+12+4+80 = 108 bytes.
            capacity.toByteArray()
        }
    }

    fun decrypt(envelope: ByteArray, aad: ByteArray): ByteArray {
        if (
            envelope.isEmpty() ||
            envelope.size > MaximumEnvelopeBytes ||
            aad.isEmpty() ||
            aad.size > MaximumAadBytes
        ) {
            throw PaymentExportSecretStoreException()
        }
        val input = DataInputStream(ByteArrayInputStream(envelope))
        // The header must match exactly, so any other version is rejected.
        if (input.readInt() != EnvelopeMagic || input.readInt() != EnvelopeVersion) {
            throw PaymentExportSecretStoreException()
        }
        val ivCount = input.readInt()
        if (ivCount !in MinimumIvBytes..MaximumIvBytes) {
            throw PaymentExportSecretStoreException()
        }
        val iv = ByteArray(ivCount)
        input.readFully(iv)
        val ciphertextCount = input.readInt()
        // On a byte-array stream, available() is the exact number of unread bytes, so the declared
        // length must cover the rest of the envelope.
        if (ciphertextCount !in MinimumCiphertextBytes..MaximumCiphertextBytes || ciphertextCount != input.available()) {
            throw PaymentExportSecretStoreException()
        }
        val ciphertext = ByteArray(ciphertextCount)
        input.readFully(ciphertext)
        if (input.available() != 0) {
            throw PaymentExportSecretStoreException()
        }
        val cipher = Cipher.getInstance(Transformation)
        // The key is requested with allowCreation = false, unlike in encrypt, and the tag length
        // matches the 16 bytes added during encryption.
        cipher.init(Cipher.DECRYPT_MODE, keyProvider.key(allowCreation = false), GCMParameterSpec(GcmTagBits, iv))
        cipher.updateAAD(aad)
        // doFinal checks the tag over the ciphertext and AAD and throws AEADBadTagException if
        // either differs.
        return cipher.doFinal(ciphertext)
    }

    private companion object {
        const val Transformation = "AES/GCM/NoPadding"
        const val EnvelopeMagic: Int = 0x4B504553
        const val EnvelopeVersion = 1
        const val MinimumIvBytes = 12
        const val MaximumIvBytes = 32
        const val MinimumCiphertextBytes = 80
        const val MaximumCiphertextBytes = 96
        /**
         * The largest valid envelope is 16 header bytes + 32 IV + 96 ciphertext = 144, which is
         * within this cap.
         */
        const val MaximumEnvelopeBytes = 160
        const val MaximumAadBytes = 256
        const val GcmTagBits = 128
    }
}
