/*
 * Pairs a cached envelope's raw bytes with the ETag stored beside them.
 */
package com.alnemex.android.growth

data class GrowthRuntimeCachedEnvelope(
    val envelopeBytes: ByteArray,
    val etag: String
)
