package com.alnemex.android.growth

/**
 * Inbound HTTP response returned by a [GrowthRuntimeHttpTransport].
 */
data class GrowthRuntimeHttpResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val body: ByteArray
)
