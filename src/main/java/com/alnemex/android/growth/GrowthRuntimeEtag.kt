/*
 * Returns a strong SHA-256 ETag unchanged if it is well formed, or null otherwise.
 */
package com.alnemex.android.growth

object GrowthRuntimeEtag {
    fun canonicalOrNull(raw: String?): String? {
        if (raw == null || raw.length != StrongEtagLength) return null
        if (!raw.startsWith(StrongPrefix) || !raw.endsWith('"')) return null
        val digest = raw.substring(StrongPrefix.length, raw.lastIndex)
        GrowthRuntimeBase64Url.decode(digest, expectedSize = 32) ?: return null
        return raw
    }

    private const val StrongPrefix = "\"sha256-"
    /**
     * The 8-character prefix, plus 43 base64url characters for 32 bytes, plus the closing quote
     * gives 52 characters.
     */
    private const val StrongEtagLength = StrongPrefix.length + 43 + 1
}
