/*
 * Pairs a revision number with an envelope digest byte array, compared by value.
 */
package com.alnemex.android.growth

data class GrowthRuntimeConfigHighWaterMark(
    val revision: Long,
    val envelopeSha256: ByteArray,
) {
    /**
     * Hashes the array's contents, so equal digests held in different arrays hash alike,
     * consistent with equals below.
     */
    override fun hashCode(): Int = 31 * revision.hashCode() + envelopeSha256.contentHashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GrowthRuntimeConfigHighWaterMark) return false
        return revision == other.revision && envelopeSha256.contentEquals(other.envelopeSha256)
    }
}
