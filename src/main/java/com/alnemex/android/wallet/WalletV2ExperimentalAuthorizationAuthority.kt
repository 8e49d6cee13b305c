/*
 * Issues single-use permits, each tied to one binding and valid for 60 seconds, and later checks
 * each permit once. issue and consume share the grants map under one lock, so a permit cannot be
 * consumed twice by concurrent callers.
 */
package com.alnemex.android.wallet

import java.util.Locale
import java.util.UUID

class WalletV2ExperimentalAuthorizationAuthority(
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private data class Grant(
        val binding: WalletV2ExperimentalAuthorizationBinding,
        val expiresAtMillis: Long,
    )

    private val lock = Any()
    private val grants = mutableMapOf<String, Grant>()

    fun issue(binding: WalletV2ExperimentalAuthorizationBinding): WalletV2ExperimentalAuthorizationPermit =
        synchronized(lock) {
            val now = nowMillis()
            /**
             * Expired grants are pruned on each issue, so permits that are never consumed do not
             * pile up in the map.
             */
            grants.entries.removeAll { it.value.expiresAtMillis < now }
            val permitId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            grants[permitId] = Grant(
                binding = binding,
                expiresAtMillis = Math.addExact(now, PermitLifetimeMillis),
            )
            WalletV2ExperimentalAuthorizationPermit(permitId)
        }

    // A permit is single-use: it is removed whether or not it still matches.
    fun consume(
        permit: WalletV2ExperimentalAuthorizationPermit,
        binding: WalletV2ExperimentalAuthorizationBinding,
    ): Boolean = synchronized(lock) {
        val grant = grants.remove(permit.permitId) ?: return false
        // Expiry is inclusive: a permit issued at 1000 is accepted through 61000 and rejected at
        // 61001, and only when the binding matches exactly.
        grant.expiresAtMillis >= nowMillis() && grant.binding == binding
    }

    private companion object {
        const val PermitLifetimeMillis = 60_000L
    }
}
