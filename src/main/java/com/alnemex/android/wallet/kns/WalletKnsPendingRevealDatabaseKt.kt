/*
 * Validation predicates for canonical identifiers and media URLs, plus helpers that throw recovery
 * exceptions. The predicates return false instead of throwing on malformed input.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.profile.KnsProfileFieldKey
import java.net.URI
import java.util.UUID

internal fun isCanonicalMediaAssetId(value: String): Boolean = value.run {
    isNotEmpty() && this == trim() && encodeToByteArray().size <= 256 && all { !it.isISOControl() }
}

internal fun isCanonicalImmutableMediaUrl(value: String, fieldKey: KnsProfileFieldKey): Boolean {
    // The URI constructor throws on bad syntax, and runCatching turns that into false.
    val uri = runCatching { URI(value) }.getOrNull() ?: return false
    // Accepts only https URLs with a host, a non-root path, port 443 or none, and no user info,
    // query or fragment. The length is capped at 2,048 UTF-8 bytes and at the field's maxLength in
    // code points.
    return value.isNotEmpty() && value == value.trim() && value.encodeToByteArray().size <= 2_048 &&
        value.codePointCount(0, value.length) <= fieldKey.maxLength &&
        uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() &&
        uri.userInfo == null && uri.fragment == null && uri.rawQuery == null &&
        uri.port.let { it == -1 || it == 443 } && !uri.rawPath.isNullOrEmpty() && uri.rawPath != "/"
}

internal fun isCanonicalUuid(value: String): Boolean = try {
    // The round trip rejects input that UUID.fromString accepts but prints differently, such as
    // uppercase hex.
    UUID.fromString(value).toString() == value
} catch (_: IllegalArgumentException) {
    false
}

/**
 * Requires exactly 64 characters, all lowercase hex.
 */
internal fun isCanonicalTransactionId(value: String): Boolean =
    value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }

internal fun corruptRecord(): Nothing = recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)

internal fun recoveryFail(
    failure: WalletKnsPendingRevealRecoveryFailure,
): Nothing = throw WalletKnsPendingRevealRecoveryException(failure)
