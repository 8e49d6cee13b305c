/*
 * Validates a provider origin and its media hosts once, in the create factory, then holds them
 * immutably. toString hides both values behind placeholders.
 */
package com.alnemex.android.wallet.kns

import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale

class WalletKnsImageProviderEndpoint private constructor(
    val origin: String,
    mediaHosts: Collection<String>,
) {
    /**
     * Copying into a LinkedHashSet keeps the input order and stops later changes to the caller's
     * collection from showing through. It is then wrapped read-only.
     */
    private val hosts: Set<String> = Collections.unmodifiableSet(LinkedHashSet(mediaHosts))
    val immutableMediaHosts: Set<String>
        get() = hosts
    override fun toString(): String =
        "WalletKnsImageProviderEndpoint(origin=[redacted], immutableMediaHosts=[redacted])"

    companion object {
        fun create(
            origin: String,
            immutableMediaHosts: Collection<String>,
        ): WalletKnsImageProviderEndpoint {
            val canonical = canonicalProviderOrigin(origin)
            // Duplicates are checked on a list because a set would silently collapse them. For
            // example, ["a","a"] has size 2 but only 1 distinct entry, so it fails.
            val hosts = immutableMediaHosts.toList()
            // Between one and four distinct, already-lowercase provider hosts.
            if (hosts.size !in 1..4 || hosts.distinct().size != hosts.size ||
                hosts.any { it != it.lowercase(Locale.US) || !isProviderHost(it) }
            ) providerFail(WalletKnsImageProviderFailureCode.InvalidMediaHosts)
            return WalletKnsImageProviderEndpoint(canonical, hosts)
        }
    }
}
