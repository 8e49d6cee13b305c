/*
 * Encodes URL-safe Base64 without padding; decode trims its input and returns null rather than
 * throwing on malformed text.
 */
package com.alnemex.android.protocol

import java.util.Base64

object AlneMexGroupsV2Base64Url {
    fun encode(bytes: ByteArray): String {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun decode(value: String): ByteArray? {
        return runCatching { Base64.getUrlDecoder().decode(value.trim()) }.getOrNull()
    }
}
