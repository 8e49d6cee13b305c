/*
 * Builds a link-preview title, subtitle and optional image for a shared URL by sorting its host
 * into a platform branch, with a path-extension check that picks out direct video files. The
 * curation-set helpers below trim and lowercase every value. Blank input leaves the receiver
 * unchanged; any other call returns a fully normalized copy of the set.
 */
package com.alnemex.android.pulse

import com.alnemex.android.i18n.alnemexText
import java.net.URI
import java.util.Locale

internal fun pulseV2LinkPreviewMetadata(url: String): PulseV2LinkPreviewMetadata? {
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    val host = uri.host?.trim()?.lowercase(Locale.US)?.removePrefix("").trimOrNull() ?: return null
    // Strips the outer slashes and turns hyphens and underscores into spaces, so "/a/my-clip_1"
    // becomes "a/my clip 1". The line below keeps only the last segment, "my clip 1", and yields
    // an empty string when the path has no slash.
    val rawPath = uri.path.orEmpty().trim('/').replace('-', ' ').replace('_', ' ')
    val pathLeaf = uri.path.orEmpty().substringAfterLast('/', "").replace('-', ' ').replace('_', ' ')
    val videoId = pulseV2YoutubeVideoId(uri, host)
    val isYoutube = host.contains("youtube.com") || host == ""
    val isX = host == "" || host == "twitter.com"
    // Matches the bare domain or any subdomain of it.
    val isInstagram = host == "instagram.com" || host.endsWith(".instagram.com")
    val isTiktok = host == "tiktok.com" || host.endsWith(".tiktok.com")
    val isVimeo = host == "vimeo.com" || host == "player.vimeo.com"
    val isDirectVideo = pulseV2IsDirectVideoUrl(uri)
    // The final fallback uses the host as the title and the path as the subtitle, falling back to
    // the raw URL string when the path is blank.
    return when {
        isYoutube -> PulseV2LinkPreviewMetadata(
            title = if (uri.path.orEmpty().contains("/shorts/", ignoreCase = true)) {
                alnemexText("YouTube Shorts")
            } else {
                alnemexText("YouTube Video")
            },
            subtitle = rawPath.ifBlank { alnemexText("Video in Pulse geteilt") },
            imageUrl = videoId?.let { "" + it + "" },
        )
        isX -> PulseV2LinkPreviewMetadata(
            title = alnemexText("X Post"),
            subtitle = rawPath.ifBlank { alnemexText("Post in Pulse geteilt") },
            imageUrl = null,
        )
        isInstagram -> PulseV2LinkPreviewMetadata(
            title = alnemexText("Instagram"),
            subtitle = rawPath.ifBlank { alnemexText("Post in Pulse geteilt") },
            imageUrl = null,
        )
        isTiktok -> PulseV2LinkPreviewMetadata(
            title = alnemexText(""),
            subtitle = rawPath.ifBlank { alnemexText("Video in Pulse geteilt") },
            imageUrl = null,
        )
        isVimeo -> PulseV2LinkPreviewMetadata(
            title = alnemexText("Vimeo Video"),
            subtitle = rawPath.ifBlank { alnemexText("Video in Pulse geteilt") },
            imageUrl = null,
        )
        // The title falls back from the last path segment to the whole path and then to a
        // localized default; the subtitle is the host.
        isDirectVideo -> PulseV2LinkPreviewMetadata(
            title = pathLeaf.ifBlank { rawPath.ifBlank { alnemexText("Video") } },
            subtitle = host,
            imageUrl = null,
        )
        else -> PulseV2LinkPreviewMetadata(
            title = host,
            subtitle = rawPath.ifBlank { url },
            imageUrl = null,
        )
    }
}

/**
 * Returns null for hosts outside YouTube. On YouTube, a path starting with the shorts prefix
 * yields the segment after it up to the next slash, and any other path reads the id from the raw
 * query. Blank results become null.
 */
private fun pulseV2YoutubeVideoId(uri: URI, host: String): String? {
    if (host == "") {
        return uri.path.orEmpty().trim(*charArrayOf()).trimOrNull()
    }
    if (!host.contains("youtube.com")) return null
    val path = uri.path.orEmpty().trim(*charArrayOf())
    if (path.startsWith("shorts/")) {
        return path.removePrefix("shorts/").substringBefore('/').trimOrNull()
    }
    // The raw query is split without decoding, and only the first matching parameter is used.
    val query = uri.rawQuery?.split(*charArrayOf())
        ?.firstOrNull { it.startsWith("") }
        ?.substringAfter("")
    return query.trimOrNull()
}

/**
 * Returns false instead of throwing when the string is not a valid URI.
 */
internal fun String.pulseV2IsDirectVideoUrl(): Boolean =
    runCatching { pulseV2IsDirectVideoUrl(URI(this)) }.getOrDefault(false)

private fun pulseV2IsDirectVideoUrl(uri: URI): Boolean {
    // Takes the text after the last dot of the last path segment, lowercased, so "/v/Clip.MP4"
    // gives "mp4"; a segment with no dot gives an empty string.
    val extension = uri.path.orEmpty()
        .substringAfterLast('/', "")
        .substringAfterLast('.', missingDelimiterValue = "")
        .lowercase(Locale.US)
    return extension in setOf("", "", "", "")
}

/**
 * Returns null for null or whitespace-only input; "  a " becomes "a".
 */
internal fun String?.trimOrNull(): String? {
    return this?.trim()?.takeIf { it.isNotEmpty() }
}

internal fun String.normalizedPulseV2CurationValue(): String =
    trim().lowercase(Locale.US)

/**
 * Drops blank entries and merges case or whitespace variants, so {"Cats", " cats"} becomes
 * {"cats"}.
 */
internal fun Set<String>.normalizedPulseV2CurationValues(): Set<String> =
    map(String::normalizedPulseV2CurationValue).filter(String::isNotEmpty).toSet()

/**
 * The lookup uses the normalized set, so toggling "CATS" on {"Cats"} removes the value and returns
 * an empty set.
 */
internal fun Set<String>.togglingPulseV2CurationValue(rawValue: String): Set<String> {
    val value = rawValue.normalizedPulseV2CurationValue()
    if (value.isEmpty()) return this
    val normalized = normalizedPulseV2CurationValues()
    return if (normalized.contains(value)) {
        normalized - value
    } else {
        normalized + value
    }
}

internal fun Set<String>.insertingPulseV2CurationValue(rawValue: String): Set<String> {
    val value = rawValue.normalizedPulseV2CurationValue()
    if (value.isEmpty()) return this
    return normalizedPulseV2CurationValues() + value
}

internal fun Set<String>.removingPulseV2CurationValue(rawValue: String): Set<String> {
    val value = rawValue.normalizedPulseV2CurationValue()
    if (value.isEmpty()) return this
    return normalizedPulseV2CurationValues() - value
}
