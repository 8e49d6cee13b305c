/*
 * Decodes URL-safe Base64 text only when it is unpadded, within a size limit and in canonical
 * form, returning null for any other input.
 */
package com.alnemex.android.wallet

import java.util.Base64

object GuardedMainnetBase64Url {
    private val allowed = Regex("^[A-Za-z0-9_-]+$")
    private const val maximumEncodedLength = 65_536

    fun decode(raw: String): ByteArray? {
        // A length with remainder 1 mod 4 cannot encode whole bytes, and the regex also rejects
        // padding characters.
        if (raw.isEmpty() || raw.length > maximumEncodedLength || raw.length % 4 == 1 || !allowed.matches(raw)) return null
        val decoded = runCatching { Base64.getUrlDecoder().decode(raw) }.getOrNull() ?: return null
        // Only the canonical unpadded encoding is accepted.
        val canonical = Base64.getUrlEncoder().withoutPadding().encodeToString(decoded)
        // For example, "QR" decodes to the same byte as "QQ" but re-encodes to "QQ", so it yields
        // null.
        return decoded.takeIf { canonical == raw }
    }
}
