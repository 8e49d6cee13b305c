package com.alnemex.android.deeplink

import java.net.URI
import java.net.URLDecoder

/**
 * The app's own wrapper form alnemex://open?url=<percent-encoded link>; it carries another link
 * and is never a target of its own.
 */
internal object AlneMexOpenUrlDeepLink {
    fun isReservedNamespaceCandidate(raw: String?): Boolean {
        val uri = raw?.let { runCatching { URI(it) }.getOrNull() } ?: return false
        return uri.scheme.equals("alnemex", ignoreCase = true) && uri.host.equals("open", ignoreCase = true)
    }

    /**
     * The wrapped link, or null when the wrapper carries no single, non-blank url parameter.
     */
    fun unwrap(raw: String): String? {
        if (!isReservedNamespaceCandidate(raw)) return null
        val values = URI(raw).rawQuery.orEmpty()
            .split('&')
            .filter { it.startsWith("url=") }
            .map { it.removePrefix("url=") }
        val encoded = values.singleOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        val decoded = runCatching { URLDecoder.decode(encoded, Charsets.UTF_8.name()) }.getOrNull()
        return decoded?.takeIf { it.isNotBlank() && it == it.trim() }
    }
}
