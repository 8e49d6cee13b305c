/*
 * Encodes bytes as unpadded URL-safe Base64 and decodes only non-empty, unpadded strings that
 * re-encode to exactly themselves.
 */
package com.alnemex.android.growth

import java.util.Base64

internal fun ByteArray.canonicalBase64Url(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(this)

internal fun String.decodeCanonicalBase64Url(): ByteArray {
    require(isNotEmpty() && !contains('='))
    val decoded = Base64.getUrlDecoder().decode(this)
    require(decoded.canonicalBase64Url() == this)
    return decoded
}
