/*
 * Turns a raw install referrer, a list of name=value pairs joined by &, into a parse result. It
 * screens the whole string, then finds the invite parameter and percent-decodes its value. That
 * value becomes the path slug of a rebuilt invite URL, and GrowthDirectInviteLink.parse must
 * accept that URL.
 */
package com.alnemex.android.growth

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

public object GrowthDirectInstallReferrerParser {
    // Accepts at most one invite parameter with a value; duplicates or an undecodable name make the referrer malformed.
    public fun parse(rawReferrer: String): GrowthDirectInstallReferrerParseResult {
        if (rawReferrer.isEmpty() || rawReferrer.any { it.isISOControl() }) return GrowthDirectInstallReferrerParseResult.Malformed
        // The limit counts UTF-8 bytes, not characters, so 2,000 three-byte characters (6,000
        // bytes) are rejected.
        if (rawReferrer.toByteArray(Charsets.UTF_8).size > 4096) return GrowthDirectInstallReferrerParseResult.Malformed
        var encodedSlug: String? = null
        rawReferrer.split('&').forEach { pair ->
            val separator = pair.indexOf('=')
            val rawName = if (separator < 0) pair else pair.substring(0, separator)
            // Every name is decoded, including those of ignored parameters, so a bad escape
            // anywhere rejects the whole referrer.
            val name = decodeComponent(rawName) ?: return GrowthDirectInstallReferrerParseResult.Malformed
            if (name != DIRECT_INVITE_PARAMETER) return@forEach
            if (separator < 0 || encodedSlug != null) return GrowthDirectInstallReferrerParseResult.Malformed
            encodedSlug = pair.substring(separator + 1)
        }
        val encoded = encodedSlug ?: return GrowthDirectInstallReferrerParseResult.NoDirectInvite
        val slug = decodeComponent(encoded) ?: return GrowthDirectInstallReferrerParseResult.Malformed
        // If the link parser returns null for the rebuilt URL, the referrer is treated as
        // malformed.
        val link = GrowthDirectInviteLink.parse("https://${GrowthDirectInviteLink.trustedHost}/d/v1/$slug")
            ?: return GrowthDirectInstallReferrerParseResult.Malformed
        return GrowthDirectInstallReferrerParseResult.DirectInvite(link)
    }

    /**
     * URLDecoder throws on bad percent escapes, and runCatching turns that into null. It also
     * decodes '+' to a space.
     */
    private fun decodeComponent(value: String): String? =
        runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrNull()

    private const val DIRECT_INVITE_PARAMETER: String = "alnemex_direct_invite_v1"
}
