/*
 * Exposes the compactVideoBytes extension as a reusable (ByteArray) -> ByteArray function object.
 */
package com.alnemex.android.db

internal object InlineVideoCompactor : (ByteArray) -> ByteArray {
    override fun invoke(bytes: ByteArray): ByteArray = bytes.compactVideoBytes()
}
