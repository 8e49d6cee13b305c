/*
 * Holds small helpers for the config client: a header lookup that ignores case, and a stream read
 * that stops at a byte limit.
 */
package com.alnemex.android.growth

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Returns the value of the first matching entry in map iteration order when several names differ
 * only by case.
 */
internal fun GrowthRuntimeHttpResponse.header(name: String): String? {
    return headers.entries.firstOrNull { (headerName, _) ->
        headerName.equals(name, ignoreCase = true)
    }?.value
}

/**
 * Reads until end of stream or until maximumBytes is reached. For a limit of 65,536 on a
 * 70,000-byte stream, it returns 65,536 bytes and leaves the remaining 4,464 bytes unread.
 */
internal fun InputStream.readAtMost(maximumBytes: Int): ByteArray {
    val output = ByteArrayOutputStream(minOf(maximumBytes, DEFAULT_BUFFER_SIZE))
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (output.size() < maximumBytes) {
        // Each read asks only for the remaining allowance, so the output never goes past
        // maximumBytes.
        val requested = minOf(buffer.size, maximumBytes - output.size())
        val read = read(buffer, 0, requested)
        if (read < 0) break
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
