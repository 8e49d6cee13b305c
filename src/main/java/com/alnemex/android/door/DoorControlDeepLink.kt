/*
 * Parses an incoming link string into a door-open target. It accepts either an app-scheme route or
 * a fixed web route, takes a door alias and an optional prompt flag from the query, and rejects
 * anything else with null. fromRaw drives the flow: it trims the input, parses it with
 * java.net.URI, checks the route, and then calls parseQuery, normalizeDoorId and booleanFlag.
 * normalizeDoorId is public because the request factory also uses it to validate device ids.
 */
package com.alnemex.android.door

import java.net.URI
import java.net.URLDecoder

data class DoorControlDeepLink(
    val raw: String,
    val doorId: String,
    val autoPrompt: Boolean,
) {
    companion object {
        /**
         * Returns null for blank input, an unparseable URI, an unmatched route or an unknown door
         * alias. Scheme, host and path are lowercased before comparison, but query keys are
         * matched exactly as written.
         */
        fun fromRaw(raw: String?): DoorControlDeepLink? {
            val trimmed = raw?.trim().orEmpty()
            if (trimmed.isEmpty()) return null

            val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
            val scheme = uri.scheme.orEmpty().lowercase()
            val host = uri.host.orEmpty().lowercase()
            val path = uri.path.orEmpty().lowercase()
            val queryParams = parseQuery(uri.rawQuery)

            // The app route also accepts an empty path, so a link with only scheme, host and query
            // still matches.
            val isAppRoute = scheme in setOf("alnemex", "kachat") &&
                host == "door" &&
                (path == "/open" || path.isEmpty())
            val isWebRoute = scheme in setOf("https", "http") &&
                host == "app-links.example" &&
                (path == "/door/open" || path == "/automation/door/open")

            if (!isAppRoute && !isWebRoute) return null
            // The first key present wins, in the order doorId, door, target. A present but unknown
            // alias returns null and does not fall back to a later key.
            val rawDoorId = queryParams["doorId"] ?: queryParams["door"] ?: queryParams["target"]
            val doorId = normalizeDoorId(rawDoorId) ?: return null
            val autoPrompt = queryParams["autoPrompt"]
                ?: queryParams["autoprompt"]
                ?: queryParams["confirm"]
            // A missing prompt parameter means true. A present value is false only when
            // booleanFlag finds it in its off list.
            val autoPromptFlag = autoPrompt?.let { booleanFlag(it) } ?: true

            return DoorControlDeepLink(
                raw = trimmed,
                doorId = doorId,
                autoPrompt = autoPromptFlag,
            )
        }

        // Maps the accepted door aliases to their canonical door id.
        fun normalizeDoorId(raw: String?): String? {
            // Trimming and lowercasing come first, so " Front-Door " matches the same alias as
            // "front-door".
            val normalized = raw?.trim()?.lowercase().orEmpty()
            if (normalized.isEmpty()) return null
            return when (normalized) {
                "gpio2", "front-door", "haustuere", "house", "haustuer", "frontdoor", "house-door" -> ""
                "gpio22", "gpio27", "garagentuer", "garagentuere", "garage-door", "garagedoor", "garagentor", "garage-gate", "garagegate" ->
                    ""
                else -> null
            }
        }

        private fun booleanFlag(raw: String): Boolean {
            val normalized = raw.trim().lowercase()
            // Any value outside the list counts as true, so "yes", "1" and "maybe" all give true.
            return normalized !in listOf("0", "", "off", "nein", "false")
        }

        /**
         * Returns an empty map for a null or blank query. With limit = 2, everything after the
         * first split point stays in the value, and a part with nothing after it gets an empty
         * value. On duplicate keys the later entry wins, because toMap keeps the last pair.
         */
        private fun parseQuery(rawQuery: String?): Map<String, String> {
            if (rawQuery.isNullOrBlank()) return emptyMap()
            return rawQuery.split(*charArrayOf())
                .mapNotNull { part ->
                    if (part.isBlank()) return@mapNotNull null
                    val pieces = part.split(*charArrayOf(), limit = 2)
                    val key = urlDecode(pieces[0])
                    val value = urlDecode(pieces.getOrElse(1) { "" })
                    key to value
                }
                .toMap()
        }

        /**
         * Uses form-encoding rules, so '+' decodes to a space. A malformed percent sequence makes
         * URLDecoder throw IllegalArgumentException, and fromRaw does not catch it.
         */
        private fun urlDecode(value: String): String {
            return URLDecoder.decode(value, Charsets.UTF_8.name())
        }
    }
}
