/*
 * Sends one direct-invite request through OkHttp after a policy check against an origin fixed at
 * construction, then converts the reply into a transport-neutral response. Any request body goes
 * out as JSON, the response body is read only up to a fixed cap, and only named headers are kept.
 */
package com.alnemex.android.growth

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

class OkHttpDirectInviteHttpTransport(
    private val client: OkHttpClient,
    expectedOrigin: String,
) : DirectInviteHttpTransport {
    constructor(
        client: OkHttpClient = DirectInviteOkHttpClientFactory.build(),
    ) : this(client, "https://service.example")

    /**
     * This is normalized once; if authorization returns null, the origin becomes empty and the
     * policy check judges every request against that.
     */
    private val expectedOrigin = authorizedDirectInviteOrigin(expectedOrigin).orEmpty()

    @Throws(IOException::class)
    override fun execute(request: DirectInviteHttpRequest): DirectInviteHttpResponse {
        // A failed check throws IllegalArgumentException before any network traffic.
        require(DirectInviteHttpPolicy.validRequest(request, expectedOrigin))

        val body = request.body?.toRequestBody(jsonMediaType)
        val wireRequest = Request.Builder()
            .url(request.url)
            .method(request.method, body)
            .apply {
                request.headers.forEach { (name, value) -> header(name, value) }
            }
            .build()

        // use closes the response even if reading fails; the body is capped at 32769 bytes, and a
        // missing body becomes an empty array.
        return client.newCall(wireRequest).execute().use { response ->
            val responseBody = response.body?.byteStream()?.use { input ->
                input.readAtMost(32769)
            } ?: byteArrayOf()
            // Only a fixed set of response headers is passed on to the caller.
            val headers = buildMap {
                for (name in listOf(
                    "Content-Type",
                    "Cache-Control",
                    "X-Content-Type-Options",
                    "Set-Cookie",
                    "WWW-Authenticate",
                    "Proxy-Authenticate",
                )) {
                    // Repeated values are joined into one comma-separated string, and absent
                    // headers get no map entry.
                    response.headers.values(name)
                        .takeIf { it.isNotEmpty() }
                        ?.let { put(name, it.joinToString(",")) }
                }
            }
            DirectInviteHttpResponse(
                response.code,
                response.request.url.toString(),
                headers,
                responseBody,
            )
        }
    }

    private companion object {
        val jsonMediaType = "application/json".toMediaType()
    }
}
