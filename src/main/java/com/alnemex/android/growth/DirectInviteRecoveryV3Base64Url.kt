/*
 * Encodes bytes as unpadded URL-safe base64 and decodes only canonical input within a byte limit.
 * Decoding rejects bad framing and alphabet first, then oversized input before decoding, then a
 * decoded size above the limit, and finally any input whose re-encoding differs.
 */
package com.alnemex.android.growth

import java.util.Base64

internal object DirectInviteRecoveryV3Base64Url {
    fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun decodeCanonical(
        value: String,
        maximumDecodedBytes: Int,
    ): ByteArray {
        // Unpadded base64 never has a length of 1 mod 4, and '=' is refused because encode emits
        // no padding; a single character cannot hold a byte.
        if (maximumDecodedBytes < 0 || value.length < 2 || value.length % 4 == 1 || value.contains('=')) fail("Invalid base64url framing")
        for (character in value) if (character.isAsciiBase64Url().not()) fail("Invalid base64url alphabet")
        // Longest unpadded encoding that can decode to at most maximumDecodedBytes bytes
        val tripletEncodedMaximum = (maximumDecodedBytes.toLong() / 3L) * 4L
        // A leftover one byte encodes as 2 characters and two bytes as 3; for example, a limit of
        // 5 allows 4 + 3 = 7 characters.
        val remainderEncodedMaximum =
            when (maximumDecodedBytes % 3) {
                0 -> 0L
                1 -> 2L
                else -> 3L
            }
        // The length bound is checked before decoding, so an oversized string is rejected without
        // decoding it.
        if (value.length.toLong() > tripletEncodedMaximum + remainderEncodedMaximum) {
            throw DirectInviteRecoveryV3CodecException(
                DirectInviteRecoveryV3CodecFailure.DecodedValueTooLarge,
                "Base64url value exceeds the decoded byte limit",
            )
        }
        val decoded = try {
            Base64.getUrlDecoder().decode(value)
        } catch (_: IllegalArgumentException) {
            fail("Invalid base64url value")
        }
        if (decoded.size > maximumDecodedBytes) {
            throw DirectInviteRecoveryV3CodecException(
                DirectInviteRecoveryV3CodecFailure.DecodedValueTooLarge,
                "Base64url value exceeds the decoded byte limit",
            )
        }
        // The round trip rejects inputs with nonzero unused tail bits, which would otherwise
        // decode to the same bytes as the canonical string.
        if (encode(decoded) != value) fail("Non-canonical base64url tail bits or padding")
        return decoded
    }

    private fun Char.isAsciiBase64Url(): Boolean = this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9' || this == '_' || this == '-'

    private fun fail(message: String): Nothing =
        throw DirectInviteRecoveryV3CodecException(
            DirectInviteRecoveryV3CodecFailure.InvalidBase64Url,
            message,
        )
}
