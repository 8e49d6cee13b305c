/*
 * Checks and normalizes the strings an avatar profile record carries: addresses, optional fields,
 * hex hashes, opaque ids, single-grapheme values and https avatar URLs. The JSONObject readers
 * take values only with their exact JSON type and fail through require, while the optional readers
 * return null for absent or JSON-null keys. The avatar URL is rebuilt once by
 * canonicalKnsAvatarHttpsUrl, and both the request target and the Host header are taken from that
 * rebuilt string, so all three accept and reject the same inputs.
 */
package com.alnemex.android.profile

import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import org.json.JSONObject
import java.net.URI
import java.security.SecureRandom
import java.text.BreakIterator
import java.util.Locale

/**
 * The limit counts UTF-8 bytes, not chars, so 43 three-byte characters (129 bytes) fail even
 * though the string is only 43 chars long.
 */
private const val maximumOpaqueIdUtf8Bytes = 128

internal val supportedAvatarMimeTypes = setOf("image/jpeg", "image/png")
/**
 * Inputs are matched but never lowercased, so uppercase hex fails; 64 hex digits encode 32 bytes.
 */
private val hashPattern = "^[a-f0-9]{64}$".toRegex()
/**
 * 32 lowercase hex digits, the exact shape produced by randomOpaque128BitId.
 */
private val opaque128BitIdPattern = "^[a-f0-9]{32}$".toRegex()
internal val signaturePattern = "^[a-f0-9]{128}$".toRegex()

internal fun normalizedAddress(value: String): String = value.trim().lowercase(Locale.US)

@JvmName("normalizedAddressOf")
internal fun String.normalizedAddress(): String = normalizedAddress(this)

internal fun normalizedOptional(value: String?): String? {
    val trimmed = value?.trim()
    // Blank input and the literal words null or undefined in any case all count as absent, so "
    // Undefined " returns null.
    if (trimmed.isNullOrEmpty() || trimmed.equals("null", ignoreCase = true) || trimmed.equals("undefined", ignoreCase = true)) {
        return null
    }
    return trimmed
}

internal fun normalizedHashOrNull(value: String?): String? {
    if (value == null || !hashPattern.matches(value)) return null
    return value
}

internal fun normalizedOpaque128BitId(value: String): String? {
    if (!opaque128BitIdPattern.matches(value)) return null
    return value
}

@JvmName("normalizedOptionalOf")
internal fun String?.normalizedOptional(): String? = normalizedOptional(this)

@JvmName("normalizedHashOrNullOf")
internal fun String?.normalizedHashOrNull(): String? = normalizedHashOrNull(this)

@JvmName("normalizedOpaque128BitIdOf")
internal fun String.normalizedOpaque128BitId(): String? = normalizedOpaque128BitId(this)

@JvmName("isSingleGraphemeOf")
internal fun String.isSingleGrapheme(): Boolean = isSingleGrapheme(this)

@JvmName("validatedOpaqueIdOf")
internal fun String.validatedOpaqueId(): String? = validatedOpaqueId(this)

internal fun validatedOpaqueId(value: String): String? {
    if (value.isEmpty() || value.toByteArray(Charsets.UTF_8).size > maximumOpaqueIdUtf8Bytes) return null
    return value
}

/** Rebuilds an https avatar URL from scheme, host, path and query only, rejecting anything else. */
fun canonicalKnsAvatarHttpsUrl(raw: String?): String? {
    // Surrounding whitespace causes rejection instead of being trimmed.
    if (raw == null || raw != raw.trim()) return null
    val byteLength = raw.toByteArray(Charsets.UTF_8).size
    if (byteLength !in 1..2048) return null
    val parsed = runCatching { URI(raw) }.getOrNull() ?: return null
    val host = parsed.host?.takeIf { it.isNotEmpty() } ?: return null
    val port = parsed.port
    // Port 443 passes this check but is dropped from the rebuilt URL, because only the host goes
    // into the authority.
    if (!parsed.scheme.equals("https", ignoreCase = true) ||
        parsed.rawUserInfo != null ||
        port !in setOf(-1, 443) ||
        parsed.rawFragment != null
    ) {
        return null
    }
    // Brackets around an IPv6 literal are stripped for the host check and put back below, so [::1]
    // is checked as ::1 and written again as [::1].
    val normalizedHost = host.removePrefix("[").removeSuffix("]").lowercase(Locale.US)
    if (!isAcceptedKnsAvatarSourceHost(normalizedHost)) return null
    val authorityHost = if (normalizedHost.contains(':')) "[$normalizedHost]" else normalizedHost
    // Userinfo, port and fragment never reach the output; path and query are copied raw without
    // re-decoding.
    val canonical = buildString {
        append("https://")
        append(authorityHost)
        append(parsed.rawPath.orEmpty())
        parsed.rawQuery?.let {
            append('?')
            append(it)
        }
    }
    // toASCIIString percent-encodes any non-ASCII characters, and a parse failure here yields
    // null.
    return runCatching { URI(canonical).toASCIIString() }.getOrNull()
}

fun knsAvatarOriginFormTarget(raw: String?): String? {
    val canonical = canonicalKnsAvatarHttpsUrl(raw) ?: return null
    val parsed = runCatching { URI(canonical) }.getOrNull() ?: return null
    return buildString {
        // An empty path becomes "/", so a URL with no path and query x=1 gives "/?x=1".
        append(parsed.rawPath?.takeIf { it.isNotEmpty() } ?: "/")
        parsed.rawQuery?.let {
            append('?')
            append(it)
        }
    }
}

fun knsAvatarHostHeader(raw: String?): String? {
    val canonical = canonicalKnsAvatarHttpsUrl(raw) ?: return null
    // The canonical authority never has a port or userinfo, so the header is just the host.
    return runCatching { URI(canonical).rawAuthority }.getOrNull()?.takeIf { it.isNotEmpty() }
}

@Suppress("ReturnCount")
internal fun isSingleGrapheme(value: String): Boolean {
    // The cap of 64 UTF-16 units bounds the work, and control characters are rejected before
    // segmentation.
    if (value.isEmpty() || value.length > 64) return false
    if (value.any(Char::isISOControl)) return false
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(value)
    if (iterator.first() != 0) return false
    // The first boundary after 0 must be the end of the string, and no boundary may follow.
    if (iterator.next() != value.length) return false
    return iterator.next() == BreakIterator.DONE
}

private fun JSONObject.optionalString(key: String): String? =
    if (has(key) && !isNull(key)) normalizedOptional(optString(key)) else null

internal fun JSONObject.strictString(key: String): String {
    val value = get(key)
    // Numbers and booleans are rejected instead of being converted to text.
    require(value is String) { "$key must be a string." }
    return value
}

internal fun JSONObject.strictLong(key: String): Long {
    val value = get(key)
    // Floating-point values are rejected even when they are whole.
    require(value is Byte || value is Short || value is Int || value is Long) { "$key must be an integer." }
    return (value as Number).toLong()
}

internal fun JSONObject.strictInt(key: String): Int = strictLong(key).also {
    // A value outside the Int range fails require instead of being truncated.
    require(it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE)
}.toInt()

internal fun JSONObject.optionalStrictLong(key: String): Long? =
    if (has(key) && !isNull(key)) strictLong(key) else null

internal fun JSONObject.optionalStrictInt(key: String): Int? =
    optionalStrictLong(key)?.also {
        require(it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE)
    }?.toInt()

internal fun JSONObject.optionalStrictString(key: String): String? =
    if (has(key) && !isNull(key)) normalizedOptional(strictString(key)) else null

internal fun JSONObject.strictOptionalObject(key: String): JSONObject? {
    // A key that is present with a JSON null value fails require, because null is not a
    // JSONObject.
    if (!has(key)) return null
    return requireNotNull(get(key) as? JSONObject) { "$key must be an object." }
}

internal fun publicKeyHexFromAddress(address: String): String? {
    val decoded = KaspaAddress.decode(address) ?: return null
    // Pubkey address types give their payload as lowercase hex; script-hash addresses and
    // addresses that fail to decode give null.
    return when (decoded.type) {
        KaspaAddressType.PubKey,
        KaspaAddressType.PubKeyEcdsa,
        -> decoded.payload.joinToString(separator = "") { "%02x".format(it) }

        KaspaAddressType.ScriptHash -> null
    }
}

internal fun randomOpaque128BitId(): String =
    ByteArray(16).also { SecureRandom().nextBytes(it) }
        .joinToString(separator = "") { "%02x".format(it) }
