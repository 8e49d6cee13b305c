/*
 * Classifies backup files by a fixed-length leading magic as portable or device protected.
 * protection only compares a prefix the caller has already read. inspect reads the fields after
 * the magic and requires each to hold its single accepted value. It then checks that the declared
 * file size fits that layout; any mismatch or short stream yields null.
 */
package com.alnemex.android.backup

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream

internal object AlneMexBackupHeaderPolicy {
    private val portableMagic = "KBEAMBACKUP1".toByteArray(Charsets.UTF_8)
    private val chunkedDeviceMagic = "KBEAMDEVICE3".toByteArray(Charsets.UTF_8)
    private val authenticatedDeviceMagic = "KBEAMDEVICE2".toByteArray(Charsets.UTF_8)
    private val legacyDeviceMagic = "KBEAMDEVICE1".toByteArray(Charsets.UTF_8)
    private val deviceMagics = listOf(
        chunkedDeviceMagic,
        authenticatedDeviceMagic,
        legacyDeviceMagic,
    )
    /**
     * All magics share this length, which init enforces, so one read of headerSizeBytes can be
     * matched against every magic.
     */
    val headerSizeBytes = portableMagic.size

    init {
        deviceMagics.forEach { magic ->
            require(magic.size == headerSizeBytes)
        }
    }

    /**
     * The prefix must be exactly headerSizeBytes long, otherwise contentEquals never matches and
     * the result is null.
     */
    fun protection(prefix: ByteArray): AlneMexBackupProtection? = when {
        prefix.contentEquals(portableMagic) -> AlneMexBackupProtection.Portable
        deviceMagics.any(prefix::contentEquals) -> AlneMexBackupProtection.Device
        else -> null
    }

    /**
     * Checks the header structure against the declared file size and returns
     * the protection kind, or null if the header is unknown or inconsistent.
     */
    fun inspect(input: InputStream, declaredSizeBytes: Long): AlneMexBackupProtection? = try {
        require(declaredSizeBytes > 0L)
        // Buffering may read past the header. The caller's stream is left unclosed.
        val data = DataInputStream(input.buffered())
        val magic = ByteArray(headerSizeBytes)
        data.readFully(magic)
        when {
            magic.contentEquals(portableMagic) -> {
                val iterations = data.readInt()
                require(iterations == 200_000)
                val saltLength = data.readInt()
                require(saltLength == 16)
                data.skipExactly(saltLength)
                val nonceLength = data.readInt()
                require(nonceLength == 12)
                data.skipExactly(nonceLength)
                // 12 magic + 8 for two ints + 16 salt + 4 + 12 nonce + 16 trailing bytes = 68
                // bytes minimum.
                val minimumSize =
                    headerSizeBytes + Int.SIZE_BYTES.toLong() * 2L + saltLength +
                        Int.SIZE_BYTES + nonceLength + 16L
                require(declaredSizeBytes >= minimumSize)
                AlneMexBackupProtection.Portable
            }
            magic.contentEquals(chunkedDeviceMagic) -> {
                val plaintextBytes = data.readLong()
                require(plaintextBytes in 0L..21_474_836_480L)
                val chunkBytes = data.readInt()
                require(chunkBytes == 1_048_576)
                val declaredChunkCount = data.readInt()
                val expectedChunks = if (plaintextBytes == 0L) {
                    1L
                } else {
                    // Ceiling division. For example, 1,048,577 bytes gives 1 + 1,048,576/1,048,576
                    // = 2 chunks, while empty plaintext still has one chunk.
                    1L + (plaintextBytes - 1L) / chunkBytes.toLong()
                }
                require(declaredChunkCount.toLong() == expectedChunks)
                val minimumSize =
                    headerSizeBytes + Long.SIZE_BYTES + Int.SIZE_BYTES + Int.SIZE_BYTES +
                        plaintextBytes + expectedChunks * 36L
                // The size must match exactly: 28 header bytes plus plaintext plus 36 bytes per
                // chunk. Empty plaintext gives 28 + 0 + 36 = 64.
                require(declaredSizeBytes == minimumSize)
                AlneMexBackupProtection.Device
            }
            magic.contentEquals(authenticatedDeviceMagic) ||
                magic.contentEquals(legacyDeviceMagic) -> {
                val nonceLength = data.readInt()
                require(nonceLength == 12)
                data.skipExactly(nonceLength)
                // 12 magic + 4 + 12 nonce + 16 trailing bytes = 44 bytes minimum.
                val minimumSize =
                    headerSizeBytes + Int.SIZE_BYTES + nonceLength + 16L
                require(declaredSizeBytes >= minimumSize)
                AlneMexBackupProtection.Device
            }
            else -> null
        }
    } catch (e: Throwable) {
        // Failed requires, EOFException from short input and any other error all map to an unknown
        // header.
        null
    }

    /**
     * Reads the bytes instead of calling skip, so a stream ending early throws EOFException rather
     * than silently skipping fewer bytes.
     */
    private fun DataInputStream.skipExactly(byteCount: Int) {
        val skipped = ByteArray(byteCount)
        readFully(skipped)
    }
}
