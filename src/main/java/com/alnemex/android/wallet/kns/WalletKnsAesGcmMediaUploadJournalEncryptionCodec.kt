/*
 * Seals media upload journal records with AES-GCM inside a versioned binary envelope. encrypt
 * bounds the inputs, lets the cipher pick a fresh IV, then writes magic, version, IV length, IV,
 * ciphertext length and ciphertext. decrypt reads that layout back, checks each length against the
 * same bounds and opens it with the caller's AAD, which must match the AAD used to encrypt. Both
 * paths get their key through validatedKey.
 */
package com.alnemex.android.wallet.kns

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class WalletKnsAesGcmMediaUploadJournalEncryptionCodec(
    private val keyProvider: WalletKnsMediaUploadJournalSecretKeyProvider,
) : WalletKnsMediaUploadJournalEncryptionCodec {

    override fun encrypt(plaintext: ByteArray, aad: ByteArray): ByteArray {
        // Plaintext must be 1 to 32,768 bytes and AAD 1 to MaximumAadBytes; anything else fails
        // before the key is fetched.
        if (
            plaintext.isEmpty() ||
            plaintext.size > 32_768 ||
            aad.isEmpty() ||
            aad.size > MaximumAadBytes
        ) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        val cipher = Cipher.getInstance(Transformation)
        // No parameter spec is passed, so the provider generates the IV, which is read back from
        // cipher.iv afterwards.
        cipher.init(Cipher.ENCRYPT_MODE, validatedKey())
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plaintext)
        val iv = cipher.iv ?: throw WalletKnsMediaUploadJournalCodecException()
        if (iv.size !in MinimumIvBytes..MaximumIvBytes || ciphertext.size !in MinimumCiphertextBytes..MaximumCiphertextBytes) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        // For a 12-byte IV and 100-byte plaintext the ciphertext is 116 bytes with the tag, and
        // the envelope is 4+4+4+12+4+116 = 144 bytes.
        val envelope = ByteArrayOutputStream().use { output ->
            DataOutputStream(output).use { stream ->
                stream.writeInt(EnvelopeMagic)
                stream.writeInt(EnvelopeVersion)
                stream.writeInt(iv.size)
                stream.write(iv)
                stream.writeInt(ciphertext.size)
                stream.write(ciphertext)
            }
            output.toByteArray()
        }
        return envelope
    }

    override fun decrypt(encryptedPayload: ByteArray, aad: ByteArray): ByteArray {
        if (
            encryptedPayload.isEmpty() ||
            encryptedPayload.size > MaximumEnvelopeBytes ||
            aad.isEmpty() ||
            aad.size > MaximumAadBytes
        ) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        val stream = DataInputStream(ByteArrayInputStream(encryptedPayload))
        if (stream.readInt() != EnvelopeMagic || stream.readInt() != EnvelopeVersion) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        val ivSize = stream.readInt()
        if (ivSize !in MinimumIvBytes..MaximumIvBytes) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        val iv = ByteArray(ivSize)
        stream.readFully(iv)
        val ciphertextSize = stream.readInt()
        // A ByteArrayInputStream reports exactly the unread bytes, so the declared length must
        // equal what remains, and truncated or padded envelopes are rejected.
        if (
            ciphertextSize !in MinimumCiphertextBytes..MaximumCiphertextBytes ||
            ciphertextSize != stream.available()
        ) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        val ciphertext = ByteArray(ciphertextSize)
        stream.readFully(ciphertext)
        if (stream.available() != 0) throw WalletKnsMediaUploadJournalCodecException()
        val cipher = Cipher.getInstance(Transformation)
        // The tag length is fixed at 128 bits; doFinal checks the tag over both ciphertext and
        // AAD, so a different AAD fails here.
        cipher.init(Cipher.DECRYPT_MODE, validatedKey(), GCMParameterSpec(GcmTagBits, iv))
        cipher.updateAAD(aad)
        val plaintext = cipher.doFinal(ciphertext)
        if (plaintext.isEmpty() || plaintext.size > 32_768) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        return plaintext
    }

    private fun validatedKey(): javax.crypto.SecretKey {
        // Any failure from the provider becomes a codec exception.
        val key = runCatching { keyProvider.key() }.getOrElse {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        val encoded = key.encoded
        // Keys with no encoded form skip the length check; only the algorithm name is required
        // then.
        if (key.algorithm != "AES" || (encoded != null && encoded.size != KeyBytes)) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        return key
    }

    private companion object {
        const val Transformation = "AES/GCM/NoPadding"
        const val KeyBytes = 32
        const val GcmTagBits = 128
        const val MinimumIvBytes = 12
        const val MaximumIvBytes = 32
        const val EnvelopeMagic = 0x4B4D4A45
        const val EnvelopeVersion = 1
        // Largest plaintext plus the 16-byte GCM tag.
        const val MaximumCiphertextBytes = 32_768 + 16
        // Magic, version and two length fields, the largest IV, then the ciphertext.
        const val MaximumEnvelopeBytes = 16 + MaximumIvBytes + 4 + MaximumCiphertextBytes
        /**
         * One plaintext byte plus the 16-byte tag.
         */
        const val MinimumCiphertextBytes = 17
        const val MaximumAadBytes = 4_096
    }
}
