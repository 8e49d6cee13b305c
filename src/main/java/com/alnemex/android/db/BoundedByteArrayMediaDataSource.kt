/*
 * Exposes an in-memory byte array to Android media APIs through MediaDataSource; each read copies
 * from the array, and close has nothing to release.
 */
package com.alnemex.android.db

import android.media.MediaDataSource
import kotlin.math.min

internal class BoundedByteArrayMediaDataSource(
    private val bytes: ByteArray,
) : MediaDataSource() {
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // Returning -1 marks end of data for negative positions or positions past the last byte,
        // e.g. position 10 on a 10-byte array.
        if (position < 0 || position >= bytes.size) return -1
        val start = position.toInt()
        // Clamps the read to the bytes that remain: a read of 8 at position 6 of a 10-byte array
        // copies 4.
        val count = min(size, bytes.size - start)
        bytes.copyInto(buffer, offset, start, start + count)
        return count
    }

    override fun getSize(): Long = bytes.size.toLong()

    override fun close() = Unit
}
