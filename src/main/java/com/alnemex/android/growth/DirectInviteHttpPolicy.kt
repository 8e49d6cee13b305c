/*
 * Checks outgoing direct-invite HTTP requests against a fixed allowlist before they are sent.
 * validRequest requires the URL to match the configured origin's scheme, host and port exactly and
 * to be in canonical ASCII form. It then pairs each method with its allowed paths, and finally
 * pins the headers and the body shape. validRequest also calls validOrigin, so a malformed origin
 * rejects every request.
 */
package com.alnemex.android.growth

import java.net.URI

internal object DirectInviteHttpPolicy {
    /**
     * The slug is exactly 24 characters from A-Z, a-z, 0-9, "_" or "-", with an optional action
     * suffix; the GET and POST branches split on that suffix.
     */
    private val slugPath = Regex("""^/v1/invite-links/[A-Za-z0-9_-]{24}(?:/revoke|/claim|/claim-receipt/verify)?$""")
    private val allowedGetHeaders = mapOf("Accept" to "application/json", "Cache-Control" to "no-store")
    private val allowedPostHeaders = allowedGetHeaders + ("Content-Type" to "application/json")

    fun validOrigin(expectedOrigin: String): Boolean {
        val uri = runCatching { URI(expectedOrigin) }.getOrNull() ?: return false
        return uri.scheme in setOf("http", "https") &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null &&
            uri.path.isNullOrEmpty() &&
            uri.toASCIIString() == expectedOrigin
    }

    fun validRequest(request: DirectInviteHttpRequest, expectedOrigin: String): Boolean {
        val absolute = runCatching { URI(request.url) }.getOrNull() ?: return false
        val origin = runCatching { URI(expectedOrigin) }.getOrNull() ?: return false
        if (!validOrigin(expectedOrigin) || absolute.scheme != origin.scheme || absolute.host != origin.host ||
            absolute.port != origin.port || absolute.userInfo != null || absolute.query != null ||
            absolute.fragment != null || absolute.toASCIIString() != request.url
        ) return false
        // "/v1/invite-links/direct" never matches the slug pattern because "direct" has only six
        // characters.
        val pathAllowed = when (request.method) {
            "GET" -> slugPath.matches(absolute.path) &&
                !absolute.path.endsWith("/revoke") &&
                !absolute.path.endsWith("/claim") &&
                !absolute.path.endsWith("/claim-receipt/verify")
            "POST" -> absolute.path == "/v1/invite-links/direct" ||
                (
                    slugPath.matches(absolute.path) &&
                        (
                            absolute.path.endsWith("/revoke") ||
                                absolute.path.endsWith("/claim") ||
                                absolute.path.endsWith("/claim-receipt/verify")
                            )
                    )
            else -> false
        }
        if (!pathAllowed) return false
        if (request.method == "GET") {
            return request.headers == allowedGetHeaders && request.body == null
        }
        // The body must be 1 to 16,384 bytes; a null body makes the whole expression false through
        // "== true".
        return request.body?.let {
            request.headers == allowedPostHeaders &&
                it.isNotEmpty() &&
                it.size <= 16_384 &&
                request.headers.keys.none { header ->
                    header.equals("Authorization", ignoreCase = true) ||
                        header.equals("Cookie", ignoreCase = true)
                }
        } == true
    }
}
