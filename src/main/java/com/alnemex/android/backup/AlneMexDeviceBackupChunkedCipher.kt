/*
 * Encrypts a file into a chunked AES-GCM container and decrypts it back, working on one chunk of
 * plaintext at a time. The container starts with the caller's magic bytes, the plaintext length,
 * the chunk size and the chunk count. Each chunk then follows as a length-prefixed IV and a
 * length-prefixed ciphertext with its tag. Both directions use the same helpers to get each
 * chunk's size from the header, and both feed the same associated data built from the header and
 * chunk index, so decryption needs the magic and key that encryption used. Both loops check for
 * coroutine cancellation and zero their plaintext and ciphertext buffers after use.
 */
package com.alnemex.android.backup

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal object AlneMexDeviceBackupChunkedCipher {
    /**
     * Written into the header, and decrypt requires the stored value to equal this one, so
     * changing it makes existing backups unreadable.
     */
    const val chunkBytes: Int = 1024 * 1024

    /**
     * A 20 GiB cap: at one MiB per chunk that is at most 20480 chunks, so the chunk count always
     * fits in an Int.
     */
    private const val maximumPlaintextBytes: Long = 20L * 1024L * 1024L * 1024L
    private const val ivBytes: Int = 12
    private const val tagBits: Int = 128
    /**
     * 128 / 8 = 16, so each chunk's ciphertext is exactly its plaintext length plus 16 bytes.
     */
    private const val tagBytes: Int = tagBits / 8
    private const val transformation: String = "AES/GCM/NoPadding"

    suspend fun encrypt(
        source: File,
        target: File,
        key: SecretKey,
        magic: ByteArray,
    ) {
        // The length is read once, before copying; if the file grows or shrinks during encryption,
        // readExactly or the final end-of-stream check fails.
        val totalBytes = source.length()
        require(totalBytes in 0..maximumPlaintextBytes) {
            "Device backup plaintext exceeds the supported size."
        }
        // For example, 2.5 MiB (2621440 bytes) gives 3 chunks.
        val chunkCount = chunkCount(totalBytes)
        // One buffer is reused for every chunk; only its first plainBytes bytes are valid on each
        // pass.
        val plain = ByteArray(chunkBytes)
        try {
            DataOutputStream(BufferedOutputStream(FileOutputStream(target))).use { output ->
                output.write(magic)
                output.writeLong(totalBytes)
                output.writeInt(chunkBytes)
                output.writeInt(chunkCount)
                source.inputStream().use { input ->
                    var copiedBytes = 0L
                    for (chunkIndex in 0 until chunkCount) {
                        coroutineContext.ensureActive()
                        val plainBytes = expectedChunkBytes(
                            totalBytes = totalBytes,
                            chunkIndex = chunkIndex,
                            chunkCount = chunkCount,
                        )
                        input.readExactly(plain, plainBytes)
                        // A fresh cipher is initialised for each chunk without parameters, so the
                        // provider generates a new random IV every time and no IV is reused under
                        // the key.
                        val cipher = Cipher.getInstance(transformation)
                        cipher.init(Cipher.ENCRYPT_MODE, key)
                        cipher.updateAAD(
                            chunkAad(
                                magic = magic,
                                totalBytes = totalBytes,
                                chunkCount = chunkCount,
                                chunkIndex = chunkIndex,
                                plainBytes = plainBytes,
                            ),
                        )
                        // The generated IV is read back after init so it can be stored beside the
                        // chunk.
                        val iv = cipher.iv ?: throw AlneMexBackupException("backup_device_chunk_iv_missing")
                        check(iv.size == ivBytes) { "Unexpected device backup AES-GCM IV size." }
                        // For GCM, doFinal returns the ciphertext with the authentication tag
                        // appended.
                        val ciphertext = cipher.doFinal(plain, 0, plainBytes)
                        try {
                            check(ciphertext.size == plainBytes + tagBytes) {
                                "Unexpected device backup AES-GCM ciphertext size."
                            }
                            output.writeInt(iv.size)
                            output.write(iv)
                            output.writeInt(ciphertext.size)
                            output.write(ciphertext)
                        } finally {
                            ciphertext.fill(0)
                        }
                        copiedBytes += plainBytes
                    }
                    coroutineContext.ensureActive()
                    // read() returning -1 confirms that the source has no bytes beyond the length
                    // recorded in the header.
                    check(copiedBytes == totalBytes && input.read() < 0) {
                        "Device backup source changed while it was encrypted."
                    }
                }
            }
        } finally {
            plain.fill(0)
        }
    }

    /**
     * Returns the number of plaintext bytes written; on any failure, including cancellation, the
     * partial target is deleted and the error is rethrown.
     */
    suspend fun decrypt(
        source: File,
        target: File,
        key: SecretKey,
        expectedMagic: ByteArray,
    ): Long = try {
        DataInputStream(BufferedInputStream(FileInputStream(source))).use { input ->
            val magic = ByteArray(expectedMagic.size)
            input.readFully(magic)
            // The magic is checked before any other header field is trusted.
            require(magic.contentEquals(expectedMagic)) { "Unexpected device backup format." }
            val totalBytes = input.readLong()
            require(totalBytes in 0..maximumPlaintextBytes) {
                "Device backup plaintext exceeds the supported size."
            }
            require(input.readInt() == chunkBytes) { "Unsupported device backup chunk size." }
            val chunkCount = input.readInt()
            // Recomputing the count from totalBytes rejects headers that claim extra or missing
            // chunks.
            require(chunkCount == chunkCount(totalBytes)) { "Invalid device backup chunk count." }
            BufferedOutputStream(FileOutputStream(target)).use { output ->
                var copiedBytes = 0L
                for (chunkIndex in 0 until chunkCount) {
                    coroutineContext.ensureActive()
                    val plainBytes = expectedChunkBytes(
                        totalBytes = totalBytes,
                        chunkIndex = chunkIndex,
                        chunkCount = chunkCount,
                    )
                    val ivSize = input.readInt()
                    // IV and ciphertext lengths are checked before allocating, so no allocation is
                    // larger than chunkBytes + 16.
                    require(ivSize == ivBytes) { "Invalid device backup AES-GCM IV size." }
                    val iv = ByteArray(ivSize)
                    input.readFully(iv)
                    val ciphertextBytes = input.readInt()
                    require(ciphertextBytes == plainBytes + tagBytes) {
                        "Invalid device backup AES-GCM ciphertext size."
                    }
                    val ciphertext = ByteArray(ciphertextBytes).also(input::readFully)
                    val cipher = Cipher.getInstance(transformation)
                    // doFinal verifies the tag and throws if the ciphertext, IV, key or associated
                    // data differ from what was used for encryption.
                    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(tagBits, iv))
                    // The associated data must match encrypt's byte for byte; a chunk moved to
                    // another index or taken from another file fails authentication.
                    cipher.updateAAD(
                        chunkAad(
                            magic = magic,
                            totalBytes = totalBytes,
                            chunkCount = chunkCount,
                            chunkIndex = chunkIndex,
                            plainBytes = plainBytes,
                        ),
                    )
                    val plain = try {
                        cipher.doFinal(ciphertext)
                    } finally {
                        ciphertext.fill(0)
                    }
                    try {
                        require(plain.size == plainBytes) { "Invalid device backup plaintext size." }
                        output.write(plain)
                        copiedBytes += plain.size
                    } finally {
                        plain.fill(0)
                    }
                }
                coroutineContext.ensureActive()
                // Rejects bytes appended after the last chunk.
                require(copiedBytes == totalBytes && input.read() < 0) {
                    "Invalid trailing device backup data."
                }
                output.flush()
                copiedBytes
            }
        }
    } catch (error: Throwable) {
        // CancellationException is a Throwable too, so a cancelled decrypt also leaves no partial
        // output.
        target.delete()
        throw error
    }

    /**
     * Loops because read may return fewer bytes than asked; a result of 0 or -1 is treated as a
     * premature end.
     */
    private suspend fun InputStream.readExactly(buffer: ByteArray, size: Int) {
        var offset = 0
        while (offset < size) {
            coroutineContext.ensureActive()
            val read = read(buffer, offset, size - offset)
            check(read > 0) { "Device backup source ended unexpectedly." }
            offset += read
        }
    }

    /**
     * For example, exactly 1048576 bytes gives (1048575 / 1048576) + 1 = 1 chunk, and 1048577
     * bytes gives 2.
     */
    private fun chunkCount(totalBytes: Long): Int {
        // An empty file still produces one (empty) chunk.
        if (totalBytes == 0L) return 1
        val count = ((totalBytes - 1L) / chunkBytes) + 1L
        require(count <= Int.MAX_VALUE.toLong())
        return count.toInt()
    }

    private fun expectedChunkBytes(
        totalBytes: Long,
        chunkIndex: Int,
        chunkCount: Int,
    ): Int {
        // Matches the single empty chunk that chunkCount gives for an empty file.
        if (totalBytes == 0L) return 0
        if (chunkIndex < chunkCount - 1) return chunkBytes
        // For example, 2621440 bytes in 3 chunks leaves 2621440 - 2 * 1048576 = 524288 bytes for
        // the last chunk.
        val lastBytes = totalBytes - (chunkCount - 1).toLong() * chunkBytes
        return lastBytes.toInt()
    }

    // Binds each chunk to the file header and its position so chunks cannot be reordered or swapped.
    private fun chunkAad(
        magic: ByteArray,
        totalBytes: Long,
        chunkCount: Int,
        chunkIndex: Int,
        plainBytes: Int,
    ): ByteArray = ByteArrayOutputStream(magic.size + 32).use { bytes ->
        DataOutputStream(bytes).use { output ->
            output.write(magic)
            // After the magic come 8 + 4 + 4 + 4 + 4 = 24 bytes, so the requested capacity of
            // magic.size + 32 is enough.
            output.writeLong(totalBytes)
            output.writeInt(chunkBytes)
            output.writeInt(chunkCount)
            output.writeInt(chunkIndex)
            output.writeInt(plainBytes)
        }
        // Closing a ByteArrayOutputStream has no effect, so its contents can still be read after
        // the use blocks end.
        bytes.toByteArray()
    }
}
