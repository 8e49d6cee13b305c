/*
 * Builds a link preview by downloading the page, reading its meta tags and title tag, and then
 * downloading the chosen image. Each result is kept in a process-wide map, one entry per URL.
 * resolve downloads only on the first request for a URL and returns the stored entry after that,
 * while cached only reads the map and never opens a connection. Both downloads share the timeouts,
 * user agent and byte caps declared beside the parsing helpers, and any failure ends as a null
 * preview.
 */
package com.alnemex.android.ui.wallet

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object ChatLinkPreviewResolver {
    private val cache = ConcurrentHashMap<String, LinkPreviewCacheEntry>()

    fun resolve(preview: ChatLinkPreviewModel): ChatResolvedLinkPreview? {
        // A failed fetch is stored as an entry holding null, so later calls for the same URL
        // return null without retrying the network.
        val entry = cache.getOrPut(preview.url) {
            // runCatching turns exceptions from URL parsing, connecting or reading into a null
            // preview instead of letting them reach the caller.
            LinkPreviewCacheEntry(runCatching { fetchPreview(preview) }.getOrNull())
        }
        return entry.preview
    }

    fun cached(url: String): ChatResolvedLinkPreview? = cache[url]?.preview

    private fun fetchPreview(preview: ChatLinkPreviewModel): ChatResolvedLinkPreview? {
        val html = fetchText(preview.url) ?: return null
        val meta = parseMetaTags(html)
        // Sources are tried in this order, and the first one that is non-blank after decoding and
        // whitespace collapsing wins, cut to 240 characters; the model's own title, which is the
        // domain, is the last fallback.
        val title = firstClean(
            listOfNotNull(
                meta["og:title"],
                meta["twitter:title"],
                extractTitle(html),
                preview.title
            )
        )
        val description = firstCleanOrNull(
            listOfNotNull(
                meta["og:description"],
                meta["twitter:description"],
                meta["description"]
            )
        )
        val imageUrl = firstCleanOrNull(
            listOfNotNull(
                meta["og:image"],
                meta["og:image:secure_url"],
                meta["og:image:url"],
                meta["twitter:image"],
                meta["twitter:image:src"]
            )
        )?.let { resolveUrl(preview.url, it) }
        return ChatResolvedLinkPreview(
            url = preview.url,
            domain = preview.domain,
            title = title ?: preview.title,
            description = description,
            imageBytes = imageUrl?.let(::fetchImage)
        )
    }

    private fun fetchText(url: String): String? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = linkPreviewConnectTimeoutMillis
            readTimeout = linkPreviewReadTimeoutMillis
            requestMethod = "GET"
            setRequestProperty("User-Agent", linkPreviewUserAgent)
            setRequestProperty("Accept", "text/html,application/xhtml+xml")
            setRequestProperty("Accept-Language", "")
        }
        return try {
            val code = connection.responseCode
            // Redirects have already been followed at this point, so only the final status is
            // checked, and any non-2xx status yields null.
            if (code !in 200..299) return null
            val contentType = connection.contentType.orEmpty().lowercase(Locale.US)
            // A response with no content type is accepted, but a declared type must name HTML or
            // XHTML.
            if (contentType.isNotBlank() && "text/html" !in contentType && "application/xhtml" !in contentType) {
                return null
            }
            val bytes = connection.inputStream.use {
                readLimitedBytes(it, linkPreviewMaxHtmlBytes)
            }
            // The bytes are always decoded as UTF-8, whatever charset the header names.
            String(bytes, Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    private fun fetchImage(url: String): ByteArray? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = linkPreviewConnectTimeoutMillis
            readTimeout = linkPreviewReadTimeoutMillis
            requestMethod = "GET"
            setRequestProperty("User-Agent", linkPreviewUserAgent)
            setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
        }
        return try {
            val code = connection.responseCode
            if (code !in 200..299) return null
            val contentType = connection.contentType.orEmpty().lowercase(Locale.US)
            // As with the page, a missing content type passes, but a declared type must start with
            // image/; the body is capped at linkPreviewMaxImageBytes.
            if (contentType.isNotBlank() && !contentType.startsWith("image/")) return null
            connection.inputStream.use { readLimitedBytes(it, linkPreviewMaxImageBytes) }
        } finally {
            connection.disconnect()
        }
    }
}
