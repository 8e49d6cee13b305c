package com.alnemex.android.growth

data class GrowthRuntimeConfigHighWaterMark(
    val revision: Long,
    val envelopeSha256: ByteArray,
) {
    /**
     * Uses the digest's contents so equal bytes held in separate arrays hash alike.
     */
    override fun hashCode(): Int = 31 * revision.hashCode() + envelopeSha256.contentHashCode()
}
