/*
 * Converts strings to and from URL-safe Base64 over UTF-8 bytes; encoding emits no padding, and
 * decoding trims its input and returns null when the text fails to decode.
 */
package com.alnemex.android.protocol

import java.nio.charset.StandardCharsets
import java.util.Base64

object ContactInviteBase64Url {
    fun encode(value: String): String {
        return Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(value.toByteArray(StandardCharsets.UTF_8))
    }

    fun decodeString(value: String): String? {
        return runCatching {
            String(Base64.getUrlDecoder().decode(value.trim()), StandardCharsets.UTF_8)
        }.getOrNull()
    }
}
