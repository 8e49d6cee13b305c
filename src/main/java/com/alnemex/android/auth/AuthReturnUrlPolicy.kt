/*
 * Decides whether a link's returnTo may be used: it must be an https URL whose origin is on a
 * fixed list or equals the origin of the link's normalized API base. Missing or blank values give
 * None; anything else that fails gives Rejected with the untrimmed input.
 */
package com.alnemex.android.auth

import java.net.URI
import java.util.Locale

internal object AuthReturnUrlPolicy {
    fun decision(link: AuthLink): AuthReturnDecision {
        val rawReturnTo = link.returnTo ?: return AuthReturnDecision.None
        val returnTo = rawReturnTo.trim().takeIf { it.isNotEmpty() }
            ?: return AuthReturnDecision.None
        val returnOrigin = originFromHttpsUrl(returnTo)
            ?: return AuthReturnDecision.Rejected(rawReturnTo)
        if (returnOrigin.isStaticAllowed) {
            return AuthReturnDecision.Allowed(returnTo)
        }

        // Only reached when the fixed list does not match; an API base that cannot be normalized
        // or parsed rejects the return URL.
        val normalizedApiBase = AuthLink.normalizedApiBase(link.apiBase)
            ?: return AuthReturnDecision.Rejected(rawReturnTo)
        val apiOrigin = originFromHttpsUrl(normalizedApiBase)
            ?: return AuthReturnDecision.Rejected(rawReturnTo)

        // Host and port must both match, so the same host on a different explicit port is
        // rejected.
        return if (returnOrigin == apiOrigin) {
            AuthReturnDecision.Allowed(returnTo)
        } else {
            AuthReturnDecision.Rejected(rawReturnTo)
        }
    }

    /**
     * Collapses the decision to the allowed URL, returning null for both None and Rejected.
     */
    fun validatedReturnTo(link: AuthLink): String? {
        return (decision(link) as? AuthReturnDecision.Allowed)?.url
    }

    private fun originFromHttpsUrl(raw: String): AuthReturnOrigin? {
        val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase(Locale.ROOT) != "https") return null
        // URLs carrying user info are refused outright.
        if (!uri.userInfo.isNullOrBlank()) return null
        val host = uri.host?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() } ?: return null
        // A port of -1 means none was given; any other value outside 1..65535 is refused.
        if (uri.port != -1 && uri.port !in 1..65535) return null
        return AuthReturnOrigin(
            host = host,
            // The default https port is treated the same as no port.
            port = uri.port.takeIf { it > -1 && it != 443 },
        )
    }

    /**
     * The first two hosts pass only with no port or 443; the third passes only on 18443 or 18444.
     */
    private val AuthReturnOrigin.isStaticAllowed: Boolean
        get() = when (host) {
            "pos.service.example",
            "api.service.example",
            -> port == null
            "portal.example" -> port == 18443 || port == 18444
            else -> false
        }
}
