/*
 * Defines the request and response shapes and the suspend post contract for talking to a
 * watchtower over HTTP, plus a factory for the OkHttp client. A request names its URL, body and a
 * size cap for the reply, and a response carries the status, final URL, lowercased headers and
 * body. The factory fixes timeouts, turns off retries and picks the connection specs from one test
 * flag.
 */
package com.alnemex.android.wallet.programmablebackup

import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

/**
 * maximumResponseBytes is only carried here; this class does not check it against anything.
 */
class ProgrammableBackupWatchtowerHttpRequest(
    val url: String,
    val body: ByteArray,
    val maximumResponseBytes: Int,
)

/** Header names are lowercase; repeated headers are joined with commas. */
class ProgrammableBackupWatchtowerHttpResponse(
    val statusCode: Int,
    val finalUrl: String,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    /**
     * Lowercasing with Locale.ROOT keeps lookups independent of the device locale, so
     * header("Content-Type") reads the key "content-type".
     */
    fun header(name: String): String? = headers[name.lowercase(Locale.ROOT)]
}

interface ProgrammableBackupWatchtowerHttpTransport {
    suspend fun post(request: ProgrammableBackupWatchtowerHttpRequest): ProgrammableBackupWatchtowerHttpResponse
}

/**
 * No redirects, cookies or caches; TLS only, unless plain http to the loopback host is allowed
 * for tests.
 */
object ProgrammableBackupWatchtowerOkHttpFactory {
    /**
     * Timeouts are 15 s to connect, 20 s each for reads and writes, and 30 s for the whole call.
     * Since retryOnConnectionFailure is off, a failed connection ends the call rather than sending
     * the body again.
     */
    fun build(allowInsecureLoopbackForTests: Boolean): OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .connectionSpecs(
            if (allowInsecureLoopbackForTests) {
                // OkHttp refuses plain http URLs unless CLEARTEXT is among the specs, so this
                // branch is what allows http at all.
                listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT)
            } else {
                // With MODERN_TLS alone, any http URL fails before a connection is made.
                listOf(ConnectionSpec.MODERN_TLS)
            },
        )
        .build()
}
