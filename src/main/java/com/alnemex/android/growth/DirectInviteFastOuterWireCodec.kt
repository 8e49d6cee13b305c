/*
 * Builds and parses a UTF-8 text frame made of a fixed prefix, an alias, a colon and unpadded
 * URL-safe Base64 ciphertext. encode returns null when the ciphertext is empty or too large, or
 * when the frame is over the byte cap. decode returns null on any deviation, including a different
 * alias, so callers treat null as rejection.
 */
package com.alnemex.android.growth

import java.util.Base64

internal object DirectInviteFastOuterWireCodec {
    private const val MAX_CIPHERTEXT_BYTES: Int = 1_048_592
    private const val MAX_OUTER_WIRE_BYTES: Int = 128 * 1024

    private const val PREFIX = "ciph_msg:1:comm:"

    data class Decoded(
        val alias: String,
        val ciphertextBytes: ByteArray,
    )

    fun encode(alias: String, ciphertext: ByteArray): ByteArray? {
        if (ciphertext.isEmpty() || ciphertext.size > MAX_CIPHERTEXT_BYTES) return null
        val encoded = PREFIX + alias + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(ciphertext)
        val bytes = encoded.toByteArray(Charsets.UTF_8)
        /**
         * The cap applies to the whole UTF-8 frame, prefix and alias included.
         */
        return if (bytes.size <= MAX_OUTER_WIRE_BYTES) bytes else null
    }

    fun decode(exactOuterWire: ByteArray, expectedAlias: String): Decoded? {
        val text = strictUtf8(exactOuterWire) ?: return null
        if (!text.startsWith(PREFIX)) return null
        val tail = text.removePrefix(PREFIX)
        val separator = tail.indexOf(':')
        // Exactly one colon must follow the prefix, with non-empty text on both sides, so a tail
        // like "a:b:c" is rejected.
        if (separator <= 0 || separator == tail.lastIndex || tail.indexOf(':', separator + 1) >= 0) return null
        val alias = tail.substring(0, separator)
        val base64 = tail.substring(separator + 1)
        if (alias != expectedAlias || base64.contains('=')) return null
        // Malformed Base64 throws, and runCatching turns that into null instead of letting it
        // propagate.
        val decoded = runCatching { Base64.getUrlDecoder().decode(base64) }.getOrNull() ?: return null
        if (decoded.isEmpty() || decoded.size > MAX_CIPHERTEXT_BYTES) return null
        // Only the canonical unpadded URL-safe encoding is accepted.
        val canonical = Base64.getUrlEncoder().withoutPadding().encodeToString(decoded)
        if (canonical != base64) return null
        return Decoded(alias, decoded)
    }
}
