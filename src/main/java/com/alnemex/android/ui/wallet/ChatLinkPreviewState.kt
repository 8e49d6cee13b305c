/*
 * Finds the first http(s) URL in a chat message and turns it into a preview model, using the host
 * as both domain and initial title and flagging links to the app's invite hosts. The file also
 * holds the limits and parsing helpers the resolver relies on: regex-based meta and title
 * extraction, relative URL resolution, a capped stream reader, and text cleanup that decodes
 * entities through Html.fromHtml.
 */
package com.alnemex.android.ui.wallet

import android.text.Html
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale

fun buildChatLinkPreview(text: String): ChatLinkPreviewModel? {
    val rawUrl = chatUrlRegex.find(text)?.value?.trimEnd(
        '\"',
        '\'',
        ')',
        ']',
        '}',
        '>'
    ) ?: return null
    val uri = runCatching { java.net.URI(rawUrl) }.getOrNull() ?: return null
    val domain = uri.host
        ?.trim()
        ?.removePrefix("www.")
        ?.takeIf { it.isNotBlank() }
        ?: return null
    return ChatLinkPreviewModel(
        url = rawUrl,
        title = domain,
        domain = domain,
        alnemexInviteKind = alnemexInviteLinkKind(uri)
    )
}

private fun alnemexInviteLinkKind(uri: java.net.URI): AlneMexInviteLinkPreviewKind? {
    val scheme = uri.scheme?.lowercase(Locale.US)
    // A null scheme also fails this check, because null is not in the set.
    if (scheme !in setOf("https", "http")) return null

    val host = uri.host?.trim()?.lowercase(Locale.US)?.removePrefix("www.") ?: return null
    if (host !in setOf("alnemex.app", "alnemex.cloud", "invite.alnemex.cloud")) return null

    val segments = uri.path
        ?.trim('/')
        ?.split('/')
        ?.filter(String::isNotBlank)
        .orEmpty()
    // Segments are split from the path, so /groups/join/abc gives [groups, join, abc] and maps to
    // Group, while /groups/abc gives null and /g/abc gives Group.
    if (segments.isEmpty()) return null

    return when (segments.first().lowercase(Locale.US)) {
        "" -> AlneMexInviteLinkPreviewKind.Contact
        "groups" -> AlneMexInviteLinkPreviewKind.Group.takeIf { segments.getOrNull(1)?.lowercase(Locale.US) == "join" }
        "group", "g", "join" -> AlneMexInviteLinkPreviewKind.Group
        else -> null
    }
}

/**
 * Pages are capped at 384 KiB and images at 2 MiB; each connection gets 4 s to connect and 5 s per
 * read.
 */
internal const val linkPreviewMaxHtmlBytes = 384 * 1024
internal const val linkPreviewMaxImageBytes = 2 * 1024 * 1024
internal const val linkPreviewConnectTimeoutMillis = 4_000
internal const val linkPreviewReadTimeoutMillis = 5_000
internal const val linkPreviewUserAgent =
    "Mozilla/5.0 (Linux; Android 16; AlneMex) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126 Mobile Safari/537.36"

private val chatUrlRegex = Regex("""https?://[^\s<>()]+""")

private val metaTagRegex = Regex("""<meta\s+[^>]*>""", RegexOption.IGNORE_CASE)

/**
 * Only quoted attribute values match, so an unquoted attribute such as content=foo is ignored.
 */
private val attributeRegex = Regex(
    """([A-Za-z_:][-A-Za-z0-9_:.]*)\s*=\s*("([^"]*)"|'([^']*)')"""
)

private val titleTagRegex = Regex(
    """<title[^>]*>(.*?)</title>""",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
)

internal fun parseMetaTags(html: String): Map<String, String> {
    val values = mutableMapOf<String, String>()
    // The key comes from property, or from name if property is absent, and is lowercased; meta
    // tags with blank content are skipped, and putIfAbsent lets the first tag for a key win over
    // later duplicates.
    metaTagRegex.findAll(html).forEach { match ->
        val attributes = attributeRegex.findAll(match.value).associate { attr ->
            attr.groupValues[1].lowercase(Locale.US) to htmlDecode(attr.groups[3]?.value ?: attr.groupValues[4])
        }
        val key = attributes["property"] ?: attributes["name"] ?: return@forEach
        val value = attributes["content"]?.takeIf { it.isNotBlank() } ?: return@forEach
        values.putIfAbsent(key.lowercase(Locale.US), value)
    }
    return values
}

internal fun extractTitle(html: String): String? =
    titleTagRegex.find(html)?.groupValues?.getOrNull(1)?.let { cleanPreviewText(htmlDecode(it)) }

internal fun resolveUrl(baseUrl: String, candidate: String): String? =
    runCatching { java.net.URI(baseUrl).resolve(candidate.trim()).toString() }
        .getOrNull()
        ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }

/**
 * Reads in 8 KiB chunks until the stream ends or maxBytes are kept, and drops the excess of the
 * last chunk; with maxBytes of 10000, the second read keeps 1808 of its 8192 bytes, and the loop
 * stops without reading further.
 */
internal fun readLimitedBytes(input: InputStream, maxBytes: Int): ByteArray {
    val buffer = ByteArray(8192)
    var total = 0
    return ByteArrayOutputStream().use { out ->
        do {
            val read = input.read(buffer)
            // A result of -1, meaning end of stream, or 0 ends the loop.
            if (read <= 0) break
            val allowed = (maxBytes - total).coerceAtMost(read)
            if (allowed > 0) {
                out.write(buffer, 0, allowed)
                total += allowed
            }
        } while (total < maxBytes)
        out.toByteArray()
    }
}

internal fun firstClean(texts: Iterable<String>): String? =
    firstCleanOrNull(texts)

internal fun firstCleanOrNull(texts: Iterable<String>): String? =
    texts.asSequence()
        .mapNotNull { cleanPreviewText(it) }
        .firstOrNull()

/**
 * Decodes entities, collapses runs of whitespace into single spaces, trims, returns null when
 * nothing is left, and keeps at most 240 characters.
 */
private fun cleanPreviewText(text: String): String? =
    text
        .let(::htmlDecode)
        .replace(Regex("""\s+"""), " ")
        .trim()
        .takeIf { it.isNotEmpty() }
        ?.take(240)

private fun htmlDecode(value: String): String =
    Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY)
        .toString()
