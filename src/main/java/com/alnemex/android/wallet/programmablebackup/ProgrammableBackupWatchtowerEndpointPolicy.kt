/*
 * Checks watchtower origins and request URLs against four fixed API paths. normalizedOrigin
 * accepts only a bare https origin, or a loopback http one when the test flag is set. url puts an
 * allowed path on an origin, and requestIsBound uses both on a request and checks its size limits.
 */
package com.alnemex.android.wallet.programmablebackup

import java.net.URI

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ProgrammableBackupWatchtowerEndpointPolicy {
    val paths: Set<String> = setOf(
        "/v1/watch/challenge",
        "/v1/watch/registration",
        "/v1/watch/status",
        "/v1/watch/receipts",
    )

    fun normalizedOrigin(
        origin: String,
        allowInsecureLoopbackForTests: Boolean,
    ): String? {
        // URI supplies the raw user info, query and fragment, and a port of -1 when none is
        // written.
        val uri = runCatching { URI(origin) }.getOrNull() ?: return null
        val parsed = origin.toHttpUrlOrNull() ?: return null
        if (
            uri.rawUserInfo != null ||
            uri.rawQuery != null ||
            uri.rawFragment != null ||
            parsed.username.isNotEmpty() ||
            parsed.password.isNotEmpty() ||
            parsed.encodedPath != "/" ||
            parsed.query != null ||
            parsed.fragment != null ||
            parsed.host.isEmpty()
        ) return null
        val scheme = parsed.scheme.lowercase()
        if (scheme == "https") return parsed.toString()
        // Plain http is only accepted for loopback hosts with an explicit port.
        if (allowInsecureLoopbackForTests && scheme == "http" &&
            parsed.host.lowercase() in setOf("127.0.0.1", "::1") && uri.port in 1..65535
        ) return parsed.toString()
        return null
    }

    fun url(
        origin: String,
        path: String,
    ): String? =
        if (path !in paths) {
            null
        } else {
            origin.toHttpUrlOrNull()?.newBuilder()?.encodedPath(path)?.query(null)?.fragment(null)?.build()?.toString()
        }

    fun requestIsBound(
        request: ProgrammableBackupWatchtowerHttpRequest,
        origin: String,
        allowInsecureLoopbackForTests: Boolean,
    ): Boolean {
        val normalized = normalizedOrigin(origin, allowInsecureLoopbackForTests) ?: return false
        val parsed = request.url.toHttpUrlOrNull() ?: return false
        val expected = url(normalized, parsed.encodedPath) ?: return false
        // The URL must equal its rebuilt form exactly, and both byte limits must lie in 1..65536.
        return parsed.encodedPath in paths &&
            request.url == expected &&
            request.body.size in 1..65536 &&
            request.maximumResponseBytes in 1..65536
    }
}
