package com.alnemex.android.profile

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private fun ProfileAvatarV2PendingPeerReset.toJson(): JSONObject =
    JSONObject()
        .put("wallet_scope", walletScope)
        .put("peer_address", peerAddress)
        .put("remove_active_avatar_binding", removeActiveAvatarBinding)

fun isProfileAvatarV2InboundControlEligible(capability: ProfileAvatarV2PeerCapability): Boolean =
    capability == ProfileAvatarV2PeerCapability.Confirmed

/**
 * Trims and lowercases only, with no format check, so two spellings of one address compare equal.
 */
private fun normalizedAddress(value: String): String = value.trim().lowercase(Locale.US)

private fun normalizedScope(value: String): String? {
    val normalized = value.trim().lowercase(Locale.US)
    // Empty, over 256 chars or containing control characters gives null instead of a partly
    // cleaned scope.
    if (normalized.isEmpty() || normalized.length > 256 || normalized.any(Char::isISOControl)) {
        return null
    }
    return normalized
}

/**
 * Rejects surrounding whitespace instead of trimming it, so the accepted id is always the exact
 * input.
 */
private fun String.validatedOpaqueInstanceId(): String? {
    if (isEmpty() ||
        toByteArray(Charsets.UTF_8).size > 128 ||
        this != trim() ||
        any(Char::isISOControl)
    ) {
        return null
    }
    return this
}

private fun JSONArray?.validatedCapabilitySet(): Set<String>? {
    // A null array is rejected and an empty one gives an empty set; only the 64-entry cap really
    // applies.
    if (this == null || length() !in 0..64) {
        return null
    }
    val values = linkedSetOf<String>()
    for (index in 0 until length()) {
        // Any non-string element rejects the whole set; duplicates collapse silently.
        val value = opt(index) as? String ?: return null
        if (value.isEmpty() || value.toByteArray(Charsets.UTF_8).size > 128) {
            return null
        }
        values += value
    }
    return values
}

private fun capabilitySetDigest(capabilities: Set<String>): String {
    // Sorting makes the digest independent of the order the capabilities arrived in.
    val canonical = capabilities.sorted().joinToString(separator = "\u0000")
    return MessageDigest.getInstance("SHA-256")
        .digest(canonical.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
}

/**
 * Only integral JSON values count; "5" or 5.0 give null.
 */
private fun JSONObject.strictLong(name: String): Long? {
    if (!has(name) || isNull(name)) return null
    return when (val value = get(name)) {
        is Byte -> value.toLong()
        is Short -> value.toLong()
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }
}

/**
 * Saturates at Long.MAX_VALUE instead of wrapping; the check holds only for non-negative delta.
 */
private fun safeAddCapabilityMillis(value: Long, delta: Long): Long {
    return if (value > Long.MAX_VALUE - delta) Long.MAX_VALUE else value + delta
}
