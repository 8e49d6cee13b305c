package com.alnemex.android.growth

import java.util.Base64

/**
 * True only for unpadded URL-safe Base64 of exactly 18 bytes (24 characters); re-encoding must
 * match, so padded or non-canonical spellings are rejected.
 */
internal fun String.isCanonicalOpaqueSlug(): Boolean {
    val decoded = runCatching { Base64.getUrlDecoder().decode(this) }.getOrNull() ?: return false
    if (decoded.size != 18) return false
    return Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == this
}

internal fun String.canonicalQueryEncode(): String {
    val result = StringBuilder(length * 3)
    for (char in this) {
        if (
            char.code in 0x41..0x5A ||
            char.code in 0x61..0x7A ||
            char.code in 0x30..0x39 ||
            char == '-' ||
            char == '_' ||
            char == '.' ||
            char == '~'
        ) {
            result.append(char)
        } else {
            // Characters outside the unreserved set become their UTF-8 bytes as uppercase %XX,
            // e.g. "é" becomes "%C3%A9".
            char.toString().toByteArray(Charsets.UTF_8).forEach { byte ->
                result.append('%')
                result.append("%02X".format(byte.toInt() and 0xff))
            }
        }
    }
    return result.toString()
}
