/*
 * Validates two or three route registrations and renders them as one canonical newline-joined
 * text, hashed with SHA-256 into the scope. create checks the device ID, source order, wallets and
 * aliases, sorting aliases so input order never changes the text or hash; isCanonicalLine is the
 * shared format rule.
 */
package com.alnemex.android.fast

import com.alnemex.android.protocol.Hashing

internal object FastReceiveWatchScopeContract {
    private const val ScopeType = "alnemex_fast_receive_watch_scope_v1"
    private const val MaximumAliasesPerRoute = 256
    const val MaximumScopeBytes = 131072
    fun create(deviceId: String?, registrations: List<FastReceiveWatchRouteRegistration>): FastReceiveWatchScope {
        // A blank or whitespace-only ID becomes null and is written as an empty device_id value.
        val normalizedDeviceId = deviceId?.trim()?.takeIf(String::isNotEmpty)
        require(normalizedDeviceId == null || (normalizedDeviceId.isCanonicalLine(256) && normalizedDeviceId == normalizedDeviceId.lowercase())) { "Invalid Fast receive-watch device ID" }
        require(registrations.size == 2 || registrations.size == 3) { "Fast receive-watch needs Owner, Current and optional Grace" }
        // Two registrations mean Owner then Current; a third must be Grace.
        val expectedSources = if (registrations.size == 2) listOf(FastReceiveWatchSource.Owner, FastReceiveWatchSource.Current) else listOf(FastReceiveWatchSource.Owner, FastReceiveWatchSource.Current, FastReceiveWatchSource.Grace)
        val routes = registrations.zip(expectedSources).map { (registration, source) ->
            require(registration.source == source) { "Invalid Fast receive-watch source order" }
            require(registration.wallet.isCanonicalLine(256) && registration.wallet == registration.wallet.lowercase()) { "Invalid Fast receive-watch wallet" }
            require(registration.aliases.size <= MaximumAliasesPerRoute && registration.aliases.all { it.isCanonicalLine(256) && it == it.lowercase() }) { "Invalid Fast receive-watch aliases" }
            val sortedAliases = registration.aliases.sorted()
            require(sortedAliases.size == sortedAliases.toSet().size) { "Duplicate Fast receive-watch alias" }
            require(sortedAliases.map(String::lowercase).toSet().size == sortedAliases.size) { "Case-conflicting Fast receive-watch alias" }
            FastReceiveWatchRouteRegistration(registration.source, registration.wallet, sortedAliases)
        }
        // Header lines come first in fixed order; any change in order or wording changes the hash.
        val lines = mutableListOf("type=$ScopeType", "provider=fcm", "platform=android", "device_id=${normalizedDeviceId.orEmpty()}", "entry_count=${routes.size}")
        routes.forEachIndexed { index, route ->
            lines += "entry.$index.source=${route.source.wireValue}"
            lines += "entry.$index.wallet=${route.wallet}"
            lines += "entry.$index.alias_count=${route.aliases.size}"
            // Example: aliases [b, a] at entry 0 give alias_count=2, entry.0.alias.0=a and
            // entry.0.alias.1=b.
            route.aliases.forEachIndexed { aliasIndex, alias -> lines += "entry.$index.alias.$aliasIndex=$alias" }
        }
        val canonical = lines.joinToString("\n")
        // The limit counts UTF-8 bytes of the full text and is checked after building, so lines
        // that each pass can still exceed it together.
        require(canonical.toByteArray(Charsets.UTF_8).size <= MaximumScopeBytes) { "Fast receive-watch scope exceeds size limit" }
        return FastReceiveWatchScope(canonical, Hashing.sha256Hex(canonical), routes)
    }

    // Non-empty, within the byte limit, untrimmed and made only of printable ASCII without spaces.
    private fun String.isCanonicalLine(maximumBytes: Int): Boolean {
        val bytes = toByteArray(Charsets.UTF_8)
        if (bytes.isEmpty() || bytes.size > maximumBytes || trim() != this) return false
        // Each byte must be 33 to 126: 'a' (97) passes, while space (32) and any byte of a
        // multi-byte character (128 or more) fail.
        return bytes.all { (it.toInt() and 0xff) in 33..126 }
    }
}
