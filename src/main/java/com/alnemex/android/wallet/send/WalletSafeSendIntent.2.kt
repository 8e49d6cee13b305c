package com.alnemex.android.wallet.send

import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Codes 33..126 exclude space and controls; each is one UTF-8 byte, so length equals byte count.
 */
internal fun String.isSafeSendPrintableAscii(maximumBytes: Int): Boolean =
    isNotEmpty() &&
        length <= maximumBytes &&
        indices.all { this[it].code in 33..126 }

internal fun String.isSafeSendLowerHex(byteCount: Int? = null): Boolean =
    isNotEmpty() &&
        length % 2 == 0 &&
        indices.all { this[it] in '0'..'9' || this[it] in 'a'..'f' } &&
        (byteCount == null || length == byteCount * 2)

/**
 * Round-trip rejects uppercase or unpadded forms; parse errors become false.
 */
internal fun isSafeSendCanonicalUuid(value: String): Boolean =
    runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

// Null when the unsigned value does not fit into a signed Long.
private fun ULong.safeLongOrNull(): Long? =
    if (this > Long.MAX_VALUE.toULong()) null else toLong()

private fun String.safeSendSha256Hex(): String =
    toByteArray(Charsets.UTF_8).safeSendSha256Hex()

private fun ByteArray.safeSendSha256Hex(): String =
    MessageDigest
        .getInstance("SHA-256")
        .digest(this)
        .toSafeSendHex()

/**
 * Masking maps negative bytes to 00..ff, e.g. -1 becomes ff.
 */
internal fun ByteArray.toSafeSendHex(): String =
    joinToString(separator = "") { byte ->
        String.format(Locale.US, "%02x", byte.toInt() and 0xff)
    }
