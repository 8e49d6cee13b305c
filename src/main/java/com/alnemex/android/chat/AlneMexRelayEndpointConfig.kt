/*
 * Holds one relay endpoint's settings, parsing the trimmed base URL once at construction; the
 * cache key and route checks all read that parsed URI.
 */
package com.alnemex.android.chat

import java.net.URI
import java.util.Locale

data class AlneMexRelayEndpointConfig(
    val baseUrl: String,
    val username: String,
    val password: String,
    val region: String = "",
    val routeKind: String = "",
    val usesTrialRelay: Boolean = false,
) {
    val uri: URI? = runCatching { URI(baseUrl.trim()) }.getOrNull()
    val cacheKey: String = uri?.host?.lowercase(Locale.ROOT)?.let {
        "$it:${uri.port.takeIf { port -> port > 0 } ?: defaultPort(uri.scheme)}"
    }.orEmpty()

    /**
     * Credentials embedded in the URL make the endpoint unusable.
     */
    val isUsable: Boolean
        get() = baseUrl.trim().isNotEmpty() &&
            uri != null &&
            !uri.scheme.isNullOrBlank() &&
            uri.rawUserInfo == null

    /**
     * True for any other host, including when the URL did not parse.
     */
    val isUploadRoute: Boolean
        get() = uri?.host?.lowercase(Locale.ROOT) != "storage2.media-relay.example"

    val displayHost: String
        get() = uri?.host?.takeIf { it.isNotBlank() } ?: baseUrl.trim()

    /**
     * Either the host list or a routeKind containing "bypass" in any case qualifies.
     */
    val isEuBypassRoute: Boolean
        get() = uri?.host?.lowercase(Locale.ROOT) in trialRelayEuBypassHosts ||
            routeKind.lowercase(Locale.ROOT).contains("bypass")
}
