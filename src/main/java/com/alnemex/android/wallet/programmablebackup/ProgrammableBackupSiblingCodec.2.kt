package com.alnemex.android.wallet.programmablebackup

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Base64

import org.json.JSONObject

/**
 * Malformed or unmappable bytes throw CharacterCodingException instead of being silently replaced
 * with U+FFFD.
 */
internal fun strictUtf8(bytes: ByteArray): String =
    StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()

/**
 * A missing name throws JSONException from get. A non-string value fails instead of being coerced
 * as getString would.
 */
internal fun JSONObject.requiredString(name: String): String =
    get(name) as? String ?: siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE)

internal fun JSONObject.requiredInt(name: String): Int =
    get(name) as? Int ?: siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE)

/**
 * Accepts Int or Long as parsed. A fractional or string value fails.
 */
internal fun JSONObject.requiredLong(name: String): Long =
    when (val value = get(name)) {
        is Int -> value.toLong()
        is Long -> value
        else -> siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE)
    }

internal fun encodeBase64Url(value: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(value)

internal fun decodeCanonicalBase64Url(value: String, maximumDecodedBytes: Int): ByteArray {
    // Only unpadded base64url is accepted.
    if (value.isEmpty() || value.length % 4 == 1 || '=' in value ||
        value.any { it !in 'A'..'Z' && it !in 'a'..'z' && it !in '0'..'9' && it != '-' && it != '_' }
    ) {
        siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE)
    }
    // Computed in Long so large limits cannot overflow. For example, 32 bytes gives 10 * 4 + 3 =
    // 43 characters, and 16 bytes gives 20 + 2 = 22.
    val maximumEncodedLength = maximumDecodedBytes / 3L * 4L +
        when (maximumDecodedBytes % 3) {
            0 -> 0L
            1 -> 2L
            else -> 3L
        }
    // Checked before decoding, so oversized input is rejected without allocating the decoded
    // array.
    if (value.length > maximumEncodedLength) {
        siblingFailure(ProgrammableBackupSiblingCodecFailure.SIZE_LIMIT_EXCEEDED)
    }
    val decoded = try {
        Base64.getUrlDecoder().decode(value)
    } catch (exception: IllegalArgumentException) {
        siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE, exception)
    }
    // Re-encoding must reproduce the input exactly, rejecting non-canonical trailing bits.
    if (decoded.size > maximumDecodedBytes || encodeBase64Url(decoded) != value) {
        // Wiped before throwing so rejected bytes do not linger.
        decoded.fill(0)
        siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE)
    }
    return decoded
}

internal fun siblingFailure(
    failure: ProgrammableBackupSiblingCodecFailure,
    cause: Throwable? = null,
): Nothing = throw ProgrammableBackupSiblingCodecException(failure, cause)
