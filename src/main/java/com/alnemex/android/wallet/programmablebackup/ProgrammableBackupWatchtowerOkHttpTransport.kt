/*
 * Sends watchtower JSON POST requests over OkHttp and turns each reply into a
 * ProgrammableBackupWatchtowerHttpResponse with a size-capped body. The client and normalized
 * origin are fixed at construction, both shaped by the loopback test flag. post checks each
 * request against that origin before anything is sent. The enqueued call is bridged into a
 * suspending function: cancelling the coroutine cancels the call, and the callback resumes it with
 * either the response or the error.
 */
package com.alnemex.android.wallet.programmablebackup

import java.io.IOException
import java.util.Locale

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class ProgrammableBackupWatchtowerOkHttpTransport(
    origin: String,
    private val allowInsecureLoopbackForTests: Boolean = false,
) : ProgrammableBackupWatchtowerHttpTransport {
    private val client = ProgrammableBackupWatchtowerOkHttpFactory.build(allowInsecureLoopbackForTests)
    /**
     * An origin the endpoint policy cannot normalize is handed to mobileClientFailure as
     * INVALID_CONFIGURATION, so a bad origin surfaces when the transport is built, not on first
     * use.
     */
    private val origin = ProgrammableBackupWatchtowerEndpointPolicy.normalizedOrigin(
        origin,
        allowInsecureLoopbackForTests,
    ) ?: mobileClientFailure(ProgrammableBackupWatchtowerMobileClientFailure.INVALID_CONFIGURATION)

    override suspend fun post(request: ProgrammableBackupWatchtowerHttpRequest): ProgrammableBackupWatchtowerHttpResponse {
        // Requests the endpoint policy does not consider bound to this origin are rejected as
        // PROTOCOL before any network I/O.
        if (!ProgrammableBackupWatchtowerEndpointPolicy.requestIsBound(
                request,
                origin,
                allowInsecureLoopbackForTests,
            )
        ) {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL)
        }
        // Accept-Encoding identity turns off OkHttp's transparent gzip, so the byte limit is
        // measured on the body as the server sent it.
        val okRequest = Request.Builder()
            .url(request.url)
            .post(request.body.toRequestBody(jsonMediaType))
            .header("Accept", "application/json")
            .header("Accept-Encoding", "identity")
            .header("Cache-Control", "no-store")
            .build()
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(okRequest)
            // Cancelling the call makes OkHttp report an IOException to onFailure, where the
            // isActive check drops it.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path, including the early size failures.
                    response.use {
                        try {
                            // contentLength is -1 when the length is unknown, which never exceeds
                            // the limit, so such bodies fall through to the streaming check below.
                            if ((response.body?.contentLength() ?: 0L) > request.maximumResponseBytes) {
                                mobileClientFailure(ProgrammableBackupWatchtowerMobileClientFailure.RESPONSE_TOO_LARGE)
                            }
                            // Buffer at most one byte past the limit so oversized bodies are detected
                            // while shorter bodies are read in full.
                            val body = response.body?.source()?.let { source ->
                                source.request(request.maximumResponseBytes + 1L)
                                // With a limit of 1000, a 5000-byte body yields 1001 bytes and is
                                // rejected below; a 400-byte body ends early, and all 400 bytes
                                // are read.
                                source.buffer.readByteArray(minOf(source.buffer.size, request.maximumResponseBytes + 1L))
                            } ?: ByteArray(0)
                            if (body.size > request.maximumResponseBytes) {
                                mobileClientFailure(ProgrammableBackupWatchtowerMobileClientFailure.RESPONSE_TOO_LARGE)
                            }
                            // Header names are lowercased with Locale.ROOT, and repeated values
                            // for one name are joined with commas into a single entry.
                            val headers = linkedMapOf<String, String>()
                            response.headers.names().forEach { name ->
                                headers[name.lowercase(Locale.ROOT)] = response.headers.values(name).joinToString(",")
                            }
                            if (continuation.isActive) {
                                continuation.resume(
                                    ProgrammableBackupWatchtowerHttpResponse(
                                        statusCode = response.code,
                                        finalUrl = response.request.url.toString(),
                                        headers = headers,
                                        body = body,
                                    ),
                                )
                            }
                        } catch (error: Exception) {
                            // Size failures and read errors raised inside the callback are passed
                            // to the waiting coroutine rather than escaping on OkHttp's thread.
                            if (continuation.isActive) continuation.resumeWithException(error)
                        }
                    }
                }
            })
        }
    }

    private companion object {
        val jsonMediaType = "application/json".toMediaType()
    }
}
