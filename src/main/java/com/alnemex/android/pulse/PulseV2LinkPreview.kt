/*
 * Builds the display model for a shared link. It trims the URL and takes the title, subtitle and
 * image from the explicit values or from metadata inferred from the URL. From these it derives the
 * host, the platform kind, a provider label and media-layout flags. All of these are computed once
 * at construction, in declaration order, so each property can read the ones declared before it.
 */
package com.alnemex.android.pulse

import com.alnemex.android.i18n.alnemexText
import java.net.URI
import java.util.Locale

data class PulseV2LinkPreview(
    val url: String,
    val title: String? = null,
    val subtitle: String? = null,
    val imageUrl: String? = null,
) {
    val normalizedUrl: String = url.trim()
    private val inferredMetadata: PulseV2LinkPreviewMetadata? = pulseV2LinkPreviewMetadata(normalizedUrl)
    /**
     * Explicit values win. The inferred metadata only fills a field whose own value comes out
     * null.
     */
    val safeTitle: String? = title.trimOrNull() ?: inferredMetadata?.title
    val safeSubtitle: String? = subtitle.trimOrNull() ?: inferredMetadata?.subtitle
    val safeImageUrl: String? = imageUrl.trimOrNull() ?: inferredMetadata?.imageUrl
    val hostLabel: String? = runCatching {
        URI(normalizedUrl).host?.trim()?.lowercase(Locale.US)?.removePrefix("www.").trimOrNull()
    }.getOrNull()
    /**
     * The host checks run before the direct-video check, so a video URL on a listed platform takes
     * that platform's kind. youtube.com is matched as a substring, so hosts such as m.youtube.com
     * also count.
     */
    val kind: PulseV2LinkPreviewKind = when {
        hostLabel?.contains("youtube.com") == true || hostLabel == "youtu.be" -> PulseV2LinkPreviewKind.Youtube
        hostLabel == "x.com" || hostLabel == "twitter.com" -> PulseV2LinkPreviewKind.XPost
        hostLabel == "instagram.com" || hostLabel?.endsWith(".instagram.com") == true -> PulseV2LinkPreviewKind.Instagram
        hostLabel == "tiktok.com" || hostLabel?.endsWith(".tiktok.com") == true -> PulseV2LinkPreviewKind.TikTok
        hostLabel == "vimeo.com" || hostLabel == "player.vimeo.com" -> PulseV2LinkPreviewKind.Vimeo
        normalizedUrl.pulseV2IsDirectVideoUrl() -> PulseV2LinkPreviewKind.DirectVideo
        else -> PulseV2LinkPreviewKind.Generic
    }
    /**
     * Continuing the example, the path "/shorts/a" makes this true, so providerLabel becomes
     * "YouTube Shorts" and prefersTallMedia is true.
     */
    val isYoutubeShort: Boolean = kind == PulseV2LinkPreviewKind.Youtube &&
        runCatching { URI(normalizedUrl).path.orEmpty().contains("/shorts/", ignoreCase = true) }.getOrDefault(false)
    val providerLabel: String = when (kind) {
        PulseV2LinkPreviewKind.Youtube -> if (isYoutubeShort) "YouTube Shorts" else "YouTube"
        PulseV2LinkPreviewKind.XPost -> "X"
        PulseV2LinkPreviewKind.Instagram -> "Instagram"
        PulseV2LinkPreviewKind.TikTok -> "TikTok"
        PulseV2LinkPreviewKind.Vimeo -> "Vimeo"
        PulseV2LinkPreviewKind.DirectVideo -> alnemexText("Video")
        // With no host, the whole trimmed URL is shown as the label.
        PulseV2LinkPreviewKind.Generic -> hostLabel ?: normalizedUrl
    }
    val isVideoPreview: Boolean = when (kind) {
        PulseV2LinkPreviewKind.Youtube,
        PulseV2LinkPreviewKind.TikTok,
        PulseV2LinkPreviewKind.Vimeo,
        PulseV2LinkPreviewKind.DirectVideo,
        -> true
        else -> false
    }
    val prefersTallMedia: Boolean = kind == PulseV2LinkPreviewKind.TikTok || isYoutubeShort
}
