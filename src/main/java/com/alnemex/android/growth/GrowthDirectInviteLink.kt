package com.alnemex.android.growth

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.Base64

/**
 * Canonical public invite identity.
 *
 * The custom-scheme wrapper (see [wrapperPrefix]) only wraps a canonical
 * https URL. It is not an independent identity and is never parsed as a
 * custom-scheme authority carrying an invite slug.
 */
data class GrowthDirectInviteLink(
    val trustedHost: String,
    val opaqueSlug: String,
) {
    val canonicalUrl: String
        get() = "https://$trustedHost/d/v1/$opaqueSlug"

    /**
     * The whole https URL is encoded with canonicalQueryEncode, so ':' and '/' become %3A and %2F.
     */
    val canonicalWrapper: String
        get() = wrapperPrefix + canonicalUrl.canonicalQueryEncode()

    companion object {
        const val trustedHost = "invite.example"
        const val wrapperPrefix = "exampleapp://open?url="
        const val slugByteCount = 18
        // 18 bytes give exactly 24 unpadded base64url characters, because 18 is a multiple of 3.
        const val slugCharacterCount = 24

        // The regex checks only length and alphabet; isCanonicalOpaqueSlug adds the byte-count and
        // round-trip checks.
        private val canonicalPath = Regex("^/d/v1/([A-Za-z0-9_-]{$slugCharacterCount})$")

        fun parse(raw: String?): GrowthDirectInviteLink? {
            // Input with leading or trailing whitespace is rejected rather than trimmed.
            if (raw == null || raw != raw.trim()) return null
            return parseCanonicalUrl(raw) ?: parseCanonicalWrapper(raw)
        }

        /**
         * Returns true for malformed or wrapper-nested candidates that target the
         * reserved namespace.
         */
        fun isReservedNamespaceCandidate(raw: String?): Boolean {
            val candidate = raw
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?: return false
            // A candidate on the trusted host with a reserved path counts even when parse would
            // reject it, for example because of uppercase or extra query parts.
            if (looksLikeReservedHttpsCandidate(candidate)) return true

            val uri = runCatching { URI(candidate) }.getOrNull() ?: return false
            // Accepts 'open' as either host or path, ignoring case, and returns true when any url
            // or link parameter targets the reserved namespace.
            return uri.scheme.equals("exampleapp", ignoreCase = true) &&
                (
                    uri.host.equals("open", ignoreCase = true) ||
                        uri.path.equals("/open", ignoreCase = true)
                    ) &&
                !uri.rawQuery.orEmpty()
                    .split('&')
                    .asSequence()
                    .mapNotNull { rawParameter ->
                        val separator = rawParameter.indexOf('=')
                        if (separator <= 0) return@mapNotNull null
                        val name = decodeOnce(rawParameter.substring(0, separator))
                            ?.lowercase(Locale.US)
                        // Parameter names are decoded and lowercased, so URL or Link also match.
                        if (name !in setOf("url", "link")) return@mapNotNull null
                        rawParameter.substring(separator + 1)
                    }
                    .none(::encodedValueTargetsReservedNamespace)
        }

        // Checks the value and up to three successive percent-decodings of it.
        private fun encodedValueTargetsReservedNamespace(rawValue: String): Boolean {
            var value = rawValue
            // Example: a value encoded twice is detected after the second decode. A decode failure
            // ends the search with false.
            repeat(3) {
                if (looksLikeReservedHttpsCandidate(value.trim())) return true
                value = decodeOnce(value) ?: return false
            }
            return looksLikeReservedHttpsCandidate(value.trim())
        }

        private fun looksLikeReservedHttpsCandidate(raw: String): Boolean {
            val uri = runCatching { URI(raw) }.getOrNull() ?: return false
            return uri.host.equals(trustedHost, ignoreCase = true) &&
                targetsReservedPath(uri.rawPath.orEmpty())
        }

        // Checks the path and up to three successive percent-decodings of it.
        private fun targetsReservedPath(rawPath: String): Boolean {
            var value = rawPath
            repeat(3) {
                val normalized = value.lowercase(Locale.US)
                // Lowercasing also catches /D/V1; both the bare path and anything under it count.
                if (normalized == "/d/v1" || normalized.startsWith("/d/v1/")) return true
                value = decodeOnce(value) ?: return false
            }
            val normalized = value.lowercase(Locale.US)
            return normalized == "/d/v1" || normalized.startsWith("/d/v1/")
        }

        private fun decodeOnce(value: String): String? =
            runCatching {
                // URLDecoder also turns '+' into a space; a malformed % escape throws, which
                // becomes null here.
                URLDecoder.decode(value, StandardCharsets.UTF_8.name())
            }.getOrNull()

        private fun parseCanonicalWrapper(raw: String): GrowthDirectInviteLink? {
            if (!raw.startsWith(wrapperPrefix)) return null
            val encodedUrl = raw.removePrefix(wrapperPrefix)
            if (encodedUrl.isEmpty()) return null
            val decodedUrl = runCatching {
                URLDecoder.decode(encodedUrl, StandardCharsets.UTF_8.name())
            }.getOrNull() ?: return null
            val canonical = parseCanonicalUrl(decodedUrl) ?: return null
            // Re-encoding and comparing rejects wrappers with lowercase hex, unencoded slashes or
            // other non-canonical escapes.
            return canonical.takeIf { raw == it.canonicalWrapper }
        }

        private fun parseCanonicalUrl(raw: String): GrowthDirectInviteLink? {
            val uri = runCatching { URI(raw) }.getOrNull() ?: return null
            if (uri.scheme != "https") return null
            // An exact, case-sensitive authority match excludes userinfo, ports and other host
            // spellings; the query and fragment must be absent.
            if (uri.rawAuthority != trustedHost ||
                uri.host != trustedHost ||
                uri.rawUserInfo != null ||
                uri.port != -1 ||
                uri.rawQuery != null ||
                uri.rawFragment != null
            ) {
                return null
            }
            val slug = canonicalPath.matchEntire(uri.rawPath.orEmpty())
                ?.groupValues
                ?.getOrNull(1)
                ?.takeIf { it.isCanonicalOpaqueSlug() }
                ?: return null
            return GrowthDirectInviteLink(trustedHost, slug)
                .takeIf { raw == it.canonicalUrl }
        }
    }
}

/**
 * The string must decode to exactly 18 bytes and re-encode to itself, so each slug value has one
 * accepted spelling.
 */
internal fun String.isCanonicalOpaqueSlug(): Boolean {
    val decoded = runCatching { Base64.getUrlDecoder().decode(this) }.getOrNull() ?: return false
    if (decoded.size != GrowthDirectInviteLink.slugByteCount) return false
    return Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == this
}

internal fun String.canonicalQueryEncode(): String {
    val result = StringBuilder(length * 3)
    for (char in this) {
        // Only ASCII letters, digits and - _ . ~ stay literal.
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
            // Example: '/' becomes %2F and 'é' becomes %C3%A9.
            char.toString().toByteArray(Charsets.UTF_8).forEach { byte ->
                result.append('%')
                // Masking with 0xff keeps negative bytes to two uppercase hex digits.
                result.append("%02X".format(byte.toInt() and 0xff))
            }
        }
    }
    return result.toString()
}
