/*
 * Encrypts and decrypts byte payloads with AES-GCM under a key from the injected provider, binds
 * caller-supplied associated data, and wraps the result in a length-prefixed binary envelope. seal
 * checks sizes, lets the cipher pick the IV, then writes the envelope. open checks sizes and
 * parses the envelope strictly before it decrypts with the recovered IV and the same AAD. Both
 * pass through codecBoundary, so any other Exception reaches callers as
 * ProgrammableBackupMaterialPayloadCodecException.
 */
package com.alnemex.android.wallet.programmablebackup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-256-GCM material codec with a hard-coded Base64-free binary envelope.
 *
 * Envelope layout (all integers big-endian):
 * - INT32: magic
 * - INT32: version
 * - INT32: IV byte length
 * - raw IV bytes
 * - INT32: ciphertext byte length
 * - raw ciphertext bytes, including the 16-byte GCM tag appended by JCA
 */
class Aes256GcmProgrammableBackupMaterialPayloadCodec(
    private val keyProvider: ProgrammableBackupMaterialSecretKeyProvider,
) : ProgrammableBackupMaterialPayloadCodec {
    override fun seal(plaintext: ByteArray, aad: ByteArray): ByteArray = codecBoundary {
        requireCodecInput(plaintext, aad)
        val cipher = Cipher.getInstance(Transformation).apply {
            // No IV is passed, so the cipher chooses one; it is read back after doFinal and stored
            // in the envelope.
            init(Cipher.ENCRYPT_MODE, validatedKey())
            // AAD must be supplied after init and before doFinal, and open must receive identical
            // bytes or the tag check fails.
            updateAAD(aad)
        }
        // The output carries the 16-byte tag, so a 1-byte plaintext yields 17 bytes, exactly
        // MinimumCiphertextBytes.
        val ciphertext = cipher.doFinal(plaintext)
        val iv = cipher.iv ?: throw ProgrammableBackupMaterialPayloadCodecException()
        // These are the bounds open enforces, so anything seal emits can be parsed back by open.
        if (iv.size !in MinimumIvBytes..MaximumIvBytes ||
            ciphertext.size !in MinimumCiphertextBytes..MaximumCiphertextBytes
        ) {
            throw ProgrammableBackupMaterialPayloadCodecException()
        }
        ByteArrayOutputStream().use { output ->
            DataOutputStream(output).use { data ->
                data.writeInt(EnvelopeMagic)
                data.writeInt(EnvelopeVersion)
                data.writeInt(iv.size)
                data.write(iv)
                data.writeInt(ciphertext.size)
                data.write(ciphertext)
            }
            // toByteArray runs after the data stream is closed, which a byte-array stream
            // tolerates; the cap matches open's first check.
            output.toByteArray().also { envelope ->
                if (envelope.size > MaximumEnvelopeBytes) throw ProgrammableBackupMaterialPayloadCodecException()
            }
        }
    }

    override fun open(sealedPayload: ByteArray, aad: ByteArray): ByteArray = codecBoundary {
        if (sealedPayload.isEmpty() ||
            sealedPayload.size > MaximumEnvelopeBytes ||
            aad.isEmpty() ||
            aad.size > MaximumAadBytes
        ) {
            throw ProgrammableBackupMaterialPayloadCodecException()
        }
        val input = DataInputStream(ByteArrayInputStream(sealedPayload))
        // Input too short for a field makes readInt or readFully throw EOFException, which
        // codecBoundary wraps.
        if (input.readInt() != EnvelopeMagic || input.readInt() != EnvelopeVersion) {
            throw ProgrammableBackupMaterialPayloadCodecException()
        }
        val ivLength = input.readInt()
        // The length is checked before allocating, so a negative or oversized value never sizes
        // the array.
        if (ivLength !in MinimumIvBytes..MaximumIvBytes) throw ProgrammableBackupMaterialPayloadCodecException()
        val iv = ByteArray(ivLength)
        input.readFully(iv)
        val ciphertextLength = input.readInt()
        // available() on a byte-array stream is the exact unread count, so the declared length
        // must cover the rest exactly.
        if (ciphertextLength !in MinimumCiphertextBytes..MaximumCiphertextBytes ||
            ciphertextLength != input.available()
        ) {
            throw ProgrammableBackupMaterialPayloadCodecException()
        }
        val ciphertext = ByteArray(ciphertextLength)
        input.readFully(ciphertext)
        if (input.available() != 0) throw ProgrammableBackupMaterialPayloadCodecException()

        val cipher = Cipher.getInstance(Transformation).apply {
            init(Cipher.DECRYPT_MODE, validatedKey(), GCMParameterSpec(GcmTagBits, iv))
            updateAAD(aad)
        }
        // doFinal verifies the tag over ciphertext, IV and AAD; a mismatch throws and is wrapped
        // like any other failure.
        val plaintext = cipher.doFinal(ciphertext)
        if (plaintext.isEmpty() || plaintext.size > MaximumPlaintextBytes) {
            throw ProgrammableBackupMaterialPayloadCodecException()
        }
        plaintext
    }

    private fun requireCodecInput(plaintext: ByteArray, aad: ByteArray) {
        if (plaintext.isEmpty() ||
            plaintext.size > MaximumPlaintextBytes ||
            aad.isEmpty() ||
            aad.size > MaximumAadBytes
        ) {
            throw ProgrammableBackupMaterialPayloadCodecException()
        }
    }

    /**
     * A null encoding skips the length check, leaving only the algorithm enforced.
     */
    private fun validatedKey(): SecretKey {
        val key = keyProvider.getOrCreateKey()
        if (!key.algorithm.equals("AES", ignoreCase = true)) {
            throw ProgrammableBackupMaterialPayloadCodecException()
        }
        key.encoded?.let { encoded ->
            if (encoded.size != Aes256KeyBytes) throw ProgrammableBackupMaterialPayloadCodecException()
        }
        return key
    }

    /**
     * The codec's own exception is rethrown unchanged so it is never wrapped twice.
     */
    private inline fun <T> codecBoundary(block: () -> T): T = try {
        block()
    } catch (failure: ProgrammableBackupMaterialPayloadCodecException) {
        throw failure
    } catch (failure: Exception) {
        throw ProgrammableBackupMaterialPayloadCodecException(failure)
    }

    private companion object {
        const val Transformation = "AES/GCM/NoPadding"
        const val Aes256KeyBytes = 32
        const val EnvelopeMagic = 0x4B50424D // KPBM
        const val EnvelopeVersion = 1
        const val MinimumIvBytes = 12
        const val MaximumIvBytes = 32
        const val GcmTagBits = 128
        const val MinimumCiphertextBytes = GcmTagBits / Byte.SIZE_BITS + 1
        const val MaximumPlaintextBytes = 128 * 1024
        /**
         * 131072 plaintext bytes plus the 16-byte tag gives 131088.
         */
        const val MaximumCiphertextBytes = MaximumPlaintextBytes + GcmTagBits / Byte.SIZE_BITS
        const val MaximumEnvelopeBytes = 131140
        const val MaximumAadBytes = 4096
    }
}
