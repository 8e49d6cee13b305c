/*
 * Strictly decodes unpadded URL-safe Base64, returning null instead of throwing on any rejected
 * input.
 */
package com.alnemex.android.growth

import java.util.Base64

object GrowthRuntimeBase64Url {
    private const val maximumEncodedLength = 262144
    private val allowed = Regex("^[A-Za-z0-9_-]+$")

    fun decode(raw: String, maximumBytes: Int = Int.MAX_VALUE, expectedSize: Int? = null): ByteArray? {
        // Empty text, text over 262144 characters, and any '=' padding or character outside the
        // URL-safe alphabet are all rejected.
        if (raw.isEmpty() || raw.length > maximumEncodedLength || !allowed.matches(raw)) return null
        val decoded = runCatching { Base64.getUrlDecoder().decode(raw) }.getOrNull() ?: return null
        if (decoded.size > maximumBytes || expectedSize?.let { decoded.size != it } == true) return null
        // Only the canonical unpadded encoding is accepted.
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) != raw) return null
        return decoded
    }
}
