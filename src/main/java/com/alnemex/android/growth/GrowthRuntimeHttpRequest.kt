package com.alnemex.android.growth

/**
 * Outbound HTTP request executed by a [GrowthRuntimeHttpTransport].
 */
data class GrowthRuntimeHttpRequest(
    val url: String,
    val method: String,
    val headers: Map<String, String>
)
