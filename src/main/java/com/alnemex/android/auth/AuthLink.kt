/*
 * Turns a scanned or deep-linked login string into an AuthLink, deciding whether the string is a
 * recognized link and pulling out a ticket, an approve target, an API base, a service and a return
 * target. fromRaw trims the text and parses it as a URI and a decoded query map. It takes the
 * ticket from an HTTPS challenge path when there is one, and from query keys otherwise. It then
 * picks the API base by a fixed priority. The same checks in normalizedApiBase and isSafeTicket
 * run again in canRequestChallenge, and requestIdentity hashes the normalized fields only once
 * that gate passes, so links with equal base, ticket and target produce equal digests.
 */
package com.alnemex.android.auth

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest

/**
 * Result of fromRaw, in which every query-derived field is a trimmed, non-empty value or null.
 * apiBase is either a normalized URL or the default constant.
 */
data class AuthLink(
    val raw: String,
    val source: AuthLinkSource,
    val isRecognized: Boolean,
    val ticket: String?,
    val approveTarget: String?,
    val apiBase: String?,
    val service: String?,
    val returnTo: String?,
) {
    /**
     * Normalization and ticket checks are repeated here, so an instance built directly through the
     * constructor must meet the same rules as one built by fromRaw.
     */
    val canRequestChallenge: Boolean
        get() = isRecognized &&
            isSafeTicket(ticket) &&
            !approveTarget.isNullOrBlank() &&
            normalizedApiBase(apiBase) != null

    // Length-prefixed fields, hashed with SHA-256.
    val requestIdentity: String?
        get() =
            if (!canRequestChallenge) {
                null
            } else {
                // The length prefix keeps field boundaries fixed. Ticket "ab" with target "c"
                // gives "2:ab1:c", which differs from ticket "a" with target "bc", which gives
                // "1:a2:bc".
                listOf(
                    normalizedApiBase(apiBase).orEmpty(),
                    ticket.orEmpty().trim(),
                    approveTarget.orEmpty().trim(),
                ).joinToString(separator = "") { value -> "${value.length}:$value" }
                    .let { identity ->
                        MessageDigest.getInstance("SHA-256")
                            .digest(identity.toByteArray(Charsets.UTF_8))
                            .joinToString(separator = "") { byte -> String.format("", byte.toInt() and 0xff) }
                    }
            }

    /**
     * The when covers both enum values as an expression, so adding a value to AuthLinkSource
     * forces a new branch here.
     */
    val sourceLabel: String
        get() =
            when (source) {
                AuthLinkSource.QrCode -> "QR code"
                AuthLinkSource.DeepLink -> "Deep link"
            }

    companion object {
        /**
         * Used by fromRaw only for custom-scheme links that carry a safe ticket and an approve
         * value but no API or host-alias keys.
         */
        const val defaultApiBase = "https://pos.vendor.example/api"
        /**
         * The raw path of a challenge URL must start with this prefix and end with the suffix
         * below, with exactly one encoded ticket segment between them.
         */
        private const val webChallengePathPrefix = "/api/auth/device-login/"
        private const val webChallengePathSuffix = "/challenge"
        /**
         * A link counts as custom only when both its lowercased scheme and its lowercased host are
         * in these sets.
         */
        private val customSchemes = setOf("alnemex", "kachat", "alnemex-auth")
        private val customHosts = setOf("login-key", "pos-login", "login")
        /**
         * If any of these keys is present, even with a blank value, the query alone decides the
         * API base, and the host-alias and default fallbacks are skipped.
         */
        private val apiBaseKeys = arrayOf("api", "apiBase", "apiBaseURL", "apiBaseUrl", "api_base")
        private val hostAliasKeys = arrayOf("", "apiHost")

        /**
         * Malformed input does not throw: a URI parse failure leaves an unrecognized link whose
         * fields are all null.
         */
        fun fromRaw(
            raw: String,
            source: AuthLinkSource,
        ): AuthLink {
            val trimmed = raw.trim()
            val uri = runCatching { URI(trimmed) }.getOrNull()
            val query = parseQuery(uri?.rawQuery)
            val scheme = uri?.scheme?.lowercase()
            val host = uri?.host?.lowercase()
            val isCustomLink =
                scheme != null && host != null && customSchemes.contains(scheme) && customHosts.contains(host)

            // A ticket found in the challenge path wins over any ticket query key.
            val pathTicket = ticketFromExactWebChallengePath(uri)
            val ticket =
                pathTicket ?: query.pick(
                    "ticket",
                    "",
                    "ticketId",
                    "ticket_id",
                )

            val approveTarget =
                query.pick(
                    "approve",
                    "approveUrl",
                    "approve_url",
                    "",
                    "approveToken",
                )

            val queryApiBase = query.pick(*apiBaseKeys)
            val queryHostAlias = query.pick(*hostAliasKeys)
            val apiBase =
                when {
                    pathTicket != null -> apiBaseFromExactWebChallengePath(uri)
                    query.containsAny(*apiBaseKeys) -> normalizedApiBase(queryApiBase)
                    query.containsAny(*hostAliasKeys) -> queryHostAlias?.apiBaseFromHostAlias()
                    isCustomLink && isSafeTicket(ticket) && !approveTarget.isNullOrBlank() -> defaultApiBase
                    else -> null
                }

            // An HTTPS URL carrying only query parameters is not recognized. Recognition needs a
            // parsed URI plus either a custom scheme and host or a valid challenge path.
            return AuthLink(
                raw = trimmed,
                source = source,
                isRecognized = uri != null && (isCustomLink || pathTicket != null),
                ticket = ticket,
                approveTarget = approveTarget,
                apiBase = apiBase,
                service =
                    query.pick(
                        "service",
                        "serviceSlug",
                        "service_slug",
                    ),
                returnTo =
                    query.pick(
                        "returnTo",
                        "return_to",
                        "redirect",
                        "callback",
                    ),
            )
        }

        /**
         * Yields a canonical HTTPS base with a lowercased host and no query, fragment or user
         * info, or null as soon as any check fails.
         */
        internal fun normalizedApiBase(raw: String?): String? {
            val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val apiBase = runCatching { URI(trimmed) }.getOrNull() ?: return null
            if (apiBase.scheme?.lowercase() != "https") return null
            if (!apiBase.userInfo.isNullOrBlank()) return null
            if (apiBase.rawQuery != null || apiBase.rawFragment != null) return null
            val host = apiBase.host?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
            val port = apiBase.port
            // A port of -1 means no port was given.
            if (port != -1 && port !in 1..65535) return null
            val rawPath = apiBase.rawPath.orEmpty()
            if (rawPath.contains("", ignoreCase = true) || rawPath.contains("", ignoreCase = true)) return null
            if (apiBase.path.orEmpty().split(*charArrayOf()).any { it == "." || it == ".." }) return null
            val normalizedPath = apiBase.path.orEmpty().trimEnd(*charArrayOf())

            return runCatching {
                URI("https", null, host, if (port == 443) -1 else port, normalizedPath, null, null).toASCIIString()
            }.getOrNull()
        }

        /**
         * Accepts 1 to 512 characters with no surrounding whitespace that are neither "." nor
         * "..". Slash, backslash, question mark, hash and control characters are all rejected.
         */
        internal fun isSafeTicket(raw: String?): Boolean {
            val value = raw ?: return false
            return value.isNotEmpty() &&
                value.length <= 512 &&
                value == value.trim() &&
                value != "." &&
                value != ".." &&
                !value.any { character ->
                    character == '/' ||
                        character == '\\' ||
                        character == '?' ||
                        character == '#' ||
                        character.isISOControl()
                }
        }

        private fun String.apiBaseFromHostAlias(): String? {
            val trimmed = trim().takeIf { it.isNotEmpty() } ?: return null
            if (trimmed.contains('/') || trimmed.contains('?') || trimmed.contains('#')) return null
            val uri = runCatching { URI("https://$trimmed") }.getOrNull() ?: return null
            if (!uri.userInfo.isNullOrBlank() || uri.host.isNullOrBlank() || uri.rawPath.orEmpty().isNotEmpty()) return null
            return normalizedApiBase("https://$trimmed/api")
        }

        /**
         * The segment is percent-decoded before isSafeTicket runs, so an encoded slash that passes
         * the raw '/' check decodes to '/' and is then rejected.
         */
        private fun ticketFromExactWebChallengePath(uri: URI?): String? {
            if (uri == null) return null
            if (uri.scheme?.lowercase() != "https" || !uri.userInfo.isNullOrBlank() || uri.host.isNullOrBlank()) return null
            val rawPath = uri.rawPath.orEmpty()
            if (uri.rawFragment != null ||
                !rawPath.startsWith(webChallengePathPrefix) ||
                !rawPath.endsWith(webChallengePathSuffix)
            ) {
                return null
            }
            val encodedTicket =
                rawPath
                    .removePrefix(webChallengePathPrefix)
                    .removeSuffix(webChallengePathSuffix)
            if (encodedTicket.isEmpty() || encodedTicket.contains('/')) return null
            val ticket = urlDecodeOrNull(encodedTicket) ?: return null
            return ticket.takeIf { isSafeTicket(it) }
        }

        private fun apiBaseFromExactWebChallengePath(uri: URI?): String? {
            if (uri == null) return null
            val port = uri.port.takeIf { it > -1 && it != 443 }?.let { ":$it" }.orEmpty()
            val host = uri.host ?: return null
            return normalizedApiBase("https://${host.formatHost()}$port/api")
        }

        // IPv6 literals need brackets inside a URI authority.
        private fun String.formatHost(): String =
            if (contains(':') && !startsWith('[')) "[$this]" else this

        /**
         * Returns the first key whose trimmed value is non-empty, so an earlier key with a blank
         * value falls through to later keys.
         */
        private fun Map<String, String>.pick(vararg keys: String): String? =
            keys.firstNotNullOfOrNull { key ->
                this[key]?.trim()?.takeIf { it.isNotEmpty() }
            }

        /**
         * Checks key presence only, unlike pick, which ignores blank values.
         */
        private fun Map<String, String>.containsAny(vararg keys: String): Boolean =
            keys.any(::containsKey)

        /**
         * Pairs whose key or value fails to decode are dropped, and a pair with no value maps to
         * an empty string. For duplicate keys, toMap keeps the last pair.
         */
        private fun parseQuery(rawQuery: String?): Map<String, String> =
            rawQuery
                ?.takeIf { it.isNotBlank() }
                ?.split(*charArrayOf())
                ?.mapNotNull { pair ->
                    if (pair.isBlank()) return@mapNotNull null
                    val parts = pair.split(*charArrayOf(), limit = 2)
                    val key = urlDecodeOrNull(parts[0]) ?: return@mapNotNull null
                    val value = urlDecodeOrNull(parts.getOrElse(1) { "" }) ?: return@mapNotNull null
                    key to value
                }
                ?.toMap()
                .orEmpty()

        /**
         * URLDecoder throws on malformed escapes such as "%zz". That failure becomes null, so the
         * caller drops the pair or the ticket.
         */
        private fun urlDecodeOrNull(value: String): String? =
            runCatching { URLDecoder.decode(value, Charsets.UTF_8.name()) }.getOrNull()
    }
}
