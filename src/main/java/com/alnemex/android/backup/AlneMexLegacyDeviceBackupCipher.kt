/*
 * Decrypts a legacy device backup file with AES-GCM and streams the plaintext into a target file.
 * It checks the header first, then derives the ciphertext length from the file size and feeds
 * chunks of exactly that many bytes to the cipher. Every decrypted chunk and the read buffer are
 * zeroed after use, and coroutine cancellation is checked between chunks and before the final
 * step.
 */
package com.alnemex.android.backup

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal object AlneMexLegacyDeviceBackupCipher {
    // Layout: magic, IV length (int), IV, then AES-GCM ciphertext with tag up to end of file.
    // The partially written target is deleted on any failure or cancellation.
    suspend fun decrypt(
        source: File,
        target: File,
        key: SecretKey,
        expectedMagic: ByteArray
    ) {
        // This becomes true only after both streams have closed without throwing, so an error
        // during flush or close also deletes the target.
        var succeeded = false
        try {
            DataInputStream(BufferedInputStream(FileInputStream(source))).use { input ->
                val magic = ByteArray(expectedMagic.size)
                input.readFully(magic)
                require(magic.contentEquals(expectedMagic)) {
                    "Unexpected legacy device backup format."
                }
                val ivSize = input.readInt()
                // Bounding the IV length to 1..1024 stops a corrupt header from asking for a
                // negative or huge array.
                require(ivSize in 1..1024) { "Invalid legacy device backup AES-GCM IV size." }
                val iv = ByteArray(ivSize)
                input.readFully(iv)
                // Example: an 8-byte magic, a 12-byte IV and a 1,000-byte file give 1000 - 8 - 4 -
                // 12 = 976 ciphertext bytes, with the tag included.
                val ciphertextSize = source.length() - expectedMagic.size - Int.SIZE_BYTES - ivSize
                // At least the 16-byte tag must remain, or there is nothing to authenticate.
                require(ciphertextSize >= (TAG_BITS / 8).toLong()) {
                    "Legacy device backup ciphertext is truncated."
                }
                val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                    init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
                }
                BufferedOutputStream(FileOutputStream(target)).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    try {
                        var remaining = ciphertextSize
                        while (remaining > 0L) {
                            coroutineContext.ensureActive()
                            // Reads are capped at the bytes remaining, so anything past the
                            // computed ciphertext is left for the trailing-data check.
                            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                            if (read <= 0) error("Legacy device backup ended unexpectedly.")
                            // update may return null or an empty array when the cipher holds data
                            // back, so both cases are handled.
                            val part = cipher.update(buffer, 0, read)
                            try {
                                if (part != null && part.isNotEmpty()) output.write(part)
                            } finally {
                                part?.fill(0)
                            }
                            remaining -= read.toLong()
                        }
                        coroutineContext.ensureActive()
                        // doFinal checks the GCM tag and throws if authentication fails, which
                        // deletes the plaintext already written.
                        val final = cipher.doFinal()
                        try {
                            if (final.isNotEmpty()) output.write(final)
                        } finally {
                            final.fill(0)
                        }
                        // An extra byte after the ciphertext fails the decrypt, for example if the
                        // file grew after its length was read.
                        require(input.read() < 0) { "Legacy device backup has trailing data." }
                        output.flush()
                    } finally {
                        buffer.fill(0)
                    }
                }
            }
            succeeded = true
        } finally {
            // This also runs when a header check fails before the target is opened.
            if (!succeeded) target.delete()
        }
    }

    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val TAG_BITS = 128
}
