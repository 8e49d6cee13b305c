package com.alnemex.android.growth

import java.net.HttpURLConnection
import java.net.URL

/**
 * [GrowthRuntimeHttpTransport] over HttpURLConnection. Redirects are not followed, and at most one
 * byte more than the client's 64 KiB cap is read, so an oversized body is still seen as oversized.
 */
class UrlConnectionGrowthRuntimeHttpTransport(
    private val timeoutMillis: Int = 15_000,
) : GrowthRuntimeHttpTransport {
    override fun execute(request: GrowthRuntimeHttpRequest): GrowthRuntimeHttpResponse {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val status = connection.responseCode
            val headers = connection.headerFields
                .filterKeys { it != null }
                .mapValues { (_, values) -> values.firstOrNull().orEmpty() }
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val body = stream?.use { it.readAtMost(maximumBodyBytes) } ?: ByteArray(0)
            return GrowthRuntimeHttpResponse(status, headers, body)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val maximumBodyBytes = 64 * 1024 + 1
    }
}
