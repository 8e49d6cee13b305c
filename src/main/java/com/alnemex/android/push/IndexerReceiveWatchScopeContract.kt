/*
 * Builds the canonical text of a push receive-watch scope and its SHA-256 hex digest. create first
 * requires the token type and platform to arrive already trimmed and lowercase. It then normalizes
 * each route's addresses, validates its aliases, sorts the aliases, and sorts the routes by peer
 * and then receiver. Duplicates are rejected after normalization. The result is a set of fixed
 * key=value lines joined by newlines, which must pass a UTF-8 size cap and is returned with its
 * digest and the normalized routes. Every invalid input fails through require with
 * IllegalArgumentException.
 */
package com.alnemex.android.push

import com.alnemex.android.protocol.Hashing
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy

/**
 * Canonical contextual scope text hashed into a receive-watch scope.
 *
 * The scope names exact ordered peer/receiver routes and the sorted alias
 * lines for each route, serialized as deterministic UTF-8 text.
 */
object IndexerReceiveWatchScopeContract {
    /**
     * These limits cap the route count, aliases per route, alias length and total body length, all
     * in UTF-8 bytes where sizes apply.
     */
    private const val MaximumRoutes = 256
    private const val MaximumAliasesPerRoute = 64
    private const val MaximumAliasBytes = 256
    private const val MaximumScopeBytes = 131_072
    /**
     * This value is written as the first line, so changing it changes every digest.
     */
    private const val ScopeType = "alnemex_indexer_contextual_scope_v1"

    fun create(
        tokenType: String = "fcm",
        platform: String = "android",
        appBundleId: String?,
        contextualRoutes: List<PushContextualRoute>,
    ): PushReceiveWatchScope {
        val normalizedTokenType = tokenType.trim().lowercase(Locale.ROOT)
        // The input is validated, not repaired: "FCM" or " fcm" is rejected instead of being
        // normalized.
        require(tokenType == normalizedTokenType && normalizedTokenType.isNotEmpty()) {
            "Invalid receive-watch token type"
        }
        val normalizedPlatform = platform.trim().lowercase(Locale.ROOT)
        require(platform == normalizedPlatform && normalizedPlatform.isNotEmpty()) {
            "Invalid receive-watch platform"
        }
        // An empty or blank id normalizes to null and then fails the check below, so an absent id
        // must be passed as null. A non-blank id must already be trimmed and lowercase.
        val normalizedAppBundleId = appBundleId?.trim()?.takeIf { it.isNotEmpty() }
        require(appBundleId == null || normalizedAppBundleId == appBundleId.lowercase(Locale.ROOT)) {
            "Invalid receive-watch app bundle ID"
        }

        // The count is checked on the raw input, before any duplicate routes are merged or
        // rejected.
        require(contextualRoutes.size <= MaximumRoutes) {
            "Receive-watch contextual route limit exceeded"
        }
        val routes = contextualRoutes.map { route ->
            val peer = route.peerAddress.trim().lowercase(Locale.ROOT)
            val receiver = route.receiverAddress.trim().lowercase(Locale.ROOT)
            // Unlike the token type, route addresses are normalized rather than rejected, and a
            // peer equal to its receiver is refused.
            require(peer.isNotEmpty() && receiver.isNotEmpty() && peer != receiver) {
                "Invalid receive-watch contextual route"
            }
            // Each alias must be 1 to 256 bytes of printable ASCII with no spaces.
            require(
                route.aliases.isNotEmpty() &&
                    route.aliases.size <= MaximumAliasesPerRoute &&
                    route.aliases.all { it.isCanonicalLine(MaximumAliasBytes) },
            ) { "Invalid receive-watch contextual aliases" }
            // Sorting makes the digest independent of input alias order, and duplicates are then
            // detected by comparing against a set.
            val sortedAliases = route.aliases.sorted()
            require(sortedAliases.size == sortedAliases.toSet().size) {
                "Duplicate receive-watch contextual alias"
            }
            PushContextualRoute(peer, receiver, sortedAliases)
        }.sortedWith(compareBy<PushContextualRoute> { it.peerAddress }.thenBy { it.receiverAddress })
        // Duplicates are checked after normalization, so "A" and "a" as peers with the same
        // receiver collide.
        require(routes.map { it.peerAddress to it.receiverAddress }.toSet().size == routes.size) {
            "Duplicate receive-watch contextual route"
        }

        // For example, with no routes and a null bundle id the body is five lines ending in
        // "app_bundle_id=" and "route_count=0".
        val body = buildList {
            add("type=$ScopeType")
            add("token_type=$normalizedTokenType")
            add("platform=$normalizedPlatform")
            add("app_bundle_id=${normalizedAppBundleId.orEmpty()}")
            add("route_count=${routes.size}")
            routes.forEachIndexed { index, route ->
                add("route.$index.peer_address=${route.peerAddress}")
                add("route.$index.receiver_address=${route.receiverAddress}")
                add("route.$index.alias_count=${route.aliases.size}")
                route.aliases.forEachIndexed { aliasIndex, alias ->
                    add("route.$index.alias.$aliasIndex=$alias")
                }
            }
        }.joinToString("\n")
        // The size is measured in UTF-8 bytes. Addresses are not restricted to ASCII, so the byte
        // count can exceed the character count.
        require(body.toByteArray(Charsets.UTF_8).size <= MaximumScopeBytes) {
            "Receive-watch contextual scope exceeds size limit"
        }
        // The digest is computed over exactly the returned canonical text.
        return PushReceiveWatchScope(
            canonical = body,
            sha256 = Hashing.sha256Hex(body),
            contextualRoutes = routes,
        )
    }

    private fun String.isCanonicalLine(maximumBytes: Int): Boolean {
        val bytes = toByteArray(Charsets.UTF_8)
        // Infix "and" binds tighter than "in", so each signed byte is masked to 0..255 before the
        // range test. This also rejects spaces, control characters and non-ASCII bytes.
        return bytes.isNotEmpty() &&
            bytes.size <= maximumBytes &&
            this == trim() &&
            bytes.all { it.toInt() and 0xff in 0x21..0x7e }
    }
}
