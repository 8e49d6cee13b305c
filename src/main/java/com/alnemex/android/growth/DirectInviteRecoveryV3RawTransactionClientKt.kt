/*
 * Shared helpers: a stream reader with a hard byte limit and two hex-digit converters that differ
 * in the letter case they accept and in the exception they throw.
 */
@file:JvmName("DirectInviteRecoveryV3RawTransactionClientKt")

package com.alnemex.android.growth

import java.io.ByteArrayOutputStream
import java.io.InputStream

// Returns null as soon as the stream yields more than maximumBytes.
internal fun InputStream.readWithHardLimit(maximumBytes: Int): ByteArray? {
    // Initial capacity is capped at maximumBytes, so a small limit does not allocate a full
    // default-sized buffer.
    val output = ByteArrayOutputStream(minOf(DEFAULT_BUFFER_SIZE, maximumBytes))
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0
    while (true) {
        // Reads may go one byte past the limit so overflow can be detected. With maximumBytes 4, a
        // 5-byte stream reaches total 5 and returns null, while a 4-byte stream ends on -1 and
        // returns all 4 bytes.
        val remaining = maximumBytes + 1 - total
        if (remaining <= 0) {
            return null
        }
        val count = read(buffer, 0, minOf(buffer.size, remaining))
        if (count < 0) {
            return output.toByteArray()
        }
        if (count == 0) {
            continue
        }
        total += count
        if (total > maximumBytes) {
            return null
        }
        output.write(buffer, 0, count)
    }
}

/**
 * Accepts lowercase only and throws IllegalStateException on anything else.
 */
internal fun Char.hexNibble(): Int = when (this) {
    in '0'..'9' -> code - '0'.code
    in 'a'..'f' -> code - 'a'.code + 10
    else -> error("non-hex character passed validated boundary")
}

/**
 * Accepts either case, so 'B' gives 11, and throws IllegalArgumentException otherwise.
 */
internal fun Char.hexNibbleOrInvalid(): Int = when (this) {
    in '0'..'9' -> code - '0'.code
    in 'a'..'f' -> code - 'a'.code + 10
    in 'A'..'F' -> code - 'A'.code + 10
    else -> throw IllegalArgumentException("invalid JSON unicode escape")
}
