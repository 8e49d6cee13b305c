/*
 * Issues a policy-checked GET and hands back the still-open body stream, so the caller reads it
 * and then calls closeResponse. Unlike the JSON transport, every response header is passed on with
 * all its values.
 */
package com.alnemex.android.growth

import okhttp3.Request
import java.io.ByteArrayInputStream
import java.io.IOException

internal class OkHttpDirectInviteRecoveryV3RawTransactionTransport :
    DirectInviteRecoveryV3RawHttpTransport {
    private val client = DirectInviteRecoveryV3RawTransactionOkHttpFactory.build()

    @Throws(IOException::class)
    override fun execute(
        request: DirectInviteRecoveryV3RawHttpRequest,
    ): DirectInviteRecoveryV3RawHttpResponse {
        require(DirectInviteRecoveryV3RawTransactionHttpPolicy.valid(request))
        val wire = Request.Builder()
            .url(request.url)
            .get()
            .apply { request.headers.forEach { (name, value) -> header(name, value) } }
            .build()
        val response = client.newCall(wire).execute()
        try {
            return DirectInviteRecoveryV3RawHttpResponse(
                statusCode = response.code,
                finalUrl = response.request.url.toString(),
                headers = response.headers.names().associateWith(response.headers::values),
                body = response.body?.byteStream() ?: ByteArrayInputStream(byteArrayOf()),
                closeResponse = response::close,
            )
        } catch (error: Throwable) {
            // If building the result throws, the caller never receives closeResponse, so the
            // response is closed here before rethrowing.
            response.close()
            throw error
        }
    }
}
