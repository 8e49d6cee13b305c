package com.alnemex.android.deeplink

import java.net.URI

/**
 * A shared Pulse post: alnemex://pulse?post_id=<id>, with the post_id key of the push links.
 */
data class PulseShareDeepLink(val postId: String) {
    companion object {
        fun fromRaw(raw: String?): PulseShareDeepLink? {
            val uri = raw?.let { runCatching { URI(it.trim()) }.getOrNull() } ?: return null
            if (uri.scheme != "alnemex" || uri.host != "pulse") return null
            // The query is read decoded, and only the first post_id entry counts. For example
            // post_id=%20 decodes to a space, trims to empty and gives null.
            val postId = uri.query.orEmpty()
                .split('&')
                .firstOrNull { it.startsWith("post_id=") }
                ?.removePrefix("post_id=")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: return null
            return PulseShareDeepLink(postId)
        }
    }
}
