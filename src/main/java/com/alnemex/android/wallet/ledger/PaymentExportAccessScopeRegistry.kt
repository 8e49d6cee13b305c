/*
 * Keeps an in-memory table of single-use payment export access scopes, guarded by one lock. Each
 * scope is tied to a bearer token whose raw UTF-8 bytes are kept in a secret store, while only its
 * SHA-256 digest stays in memory. issue validates and canonicalizes a request, prunes expired
 * entries, checks for collisions and capacity, saves the token, and records the entry as Active.
 * authorize and revoke look up an entry, prune the others, and remove its stored secret before
 * marking it Consumed or Revoked; an entry they find expired is dropped from both the store and
 * the table. issue, authorize and revoke each first check the feature flag and that the secret
 * store reset succeeded at construction.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import java.security.MessageDigest

/**
 * The secret store is reset once per instance. If that reset fails, issue, authorize and revoke
 * fail with SecretStoreFailure for as long as the instance lives.
 */
class PaymentExportAccessScopeRegistry(
    private val tokenSource: PaymentExportAccessTokenSource,
    private val secretStore: PaymentExportSecretStore,
    private val capacity: Int = maximumLiveScopes,
) {
    /**
     * Every read and write of entries, including changes to an entry's state, happens inside
     * synchronized blocks on this object.
     */
    private val lock = Any()
    /**
     * Keyed by scope id and iterated in insertion order. Revoked and Consumed entries stay here
     * until they expire, so they still count toward capacity.
     */
    private val entries: LinkedHashMap<String, Entry> = LinkedHashMap()
    private val secretStoreInitialized: Boolean

    init {
        // For example, a capacity of 0 or 65 throws IllegalArgumentException.
        require(capacity in 1..maximumLiveScopes)
        // runCatching turns any exception from the reset into a false flag instead of failing
        // construction.
        secretStoreInitialized = runCatching { secretStore.resetForNewProcess() }.isSuccess
    }

    fun issue(
        configuration: WalletV2FeatureConfiguration,
        request: PaymentExportAccessScopeIssueRequest,
    ): PaymentExportAccessScopeIssueResult {
        // The flag check comes first, so a disabled feature returns Disabled even when the request
        // is malformed or the store is broken.
        if (!PaymentExportAvailability.isEnabled(configuration, request.binding.request.network)) {
            return PaymentExportAccessScopeIssueResult.Disabled
        }
        if (!secretStoreInitialized) {
            return PaymentExportAccessScopeIssueResult.Failure(
                PaymentExportAccessScopeIssueFailureCode.SecretStoreFailure,
            )
        }
        // Each of the three canonical steps can return null, and each null maps to InvalidRequest
        // before any shared state is touched.
        val normalized = PaymentExportAccessScopeCanonical.normalizeIssueRequest(request)
            ?: return PaymentExportAccessScopeIssueResult.Failure(
                PaymentExportAccessScopeIssueFailureCode.InvalidRequest,
            )
        val payload = PaymentExportAccessScopeCanonical.canonicalPayload(normalized)
            ?: return PaymentExportAccessScopeIssueResult.Failure(
                PaymentExportAccessScopeIssueFailureCode.InvalidRequest,
            )
        val scopeId = PaymentExportAccessScopeCanonical.scopeId(normalized)
            ?: return PaymentExportAccessScopeIssueResult.Failure(
                PaymentExportAccessScopeIssueFailureCode.InvalidRequest,
            )
        val scope =
            PaymentExportAccessScope(
                scopeId,
                normalized.binding,
                normalized.issuedAtMillis,
                normalized.expiresAtMillis,
                normalized.nonce,
                payload,
            )

        synchronized(lock) {
            // Pruning uses the request's issuedAtMillis as the current time rather than a clock
            // reading.
            val now = try {
                normalized.issuedAtMillis
            } catch (e: Exception) {
                return PaymentExportAccessScopeIssueResult.Failure(
                    PaymentExportAccessScopeIssueFailureCode.SecretStoreFailure,
                )
            }
            try {
                // Pruning runs before the collision and capacity checks so expired scopes free
                // their slots. For example, with 64 entries of which one has expiresAtMillis at or
                // below issuedAtMillis, that one is removed and the new scope fits.
                pruneExpiredLocked(now)
            } catch (e: Exception) {
                return PaymentExportAccessScopeIssueResult.Failure(
                    PaymentExportAccessScopeIssueFailureCode.SecretStoreFailure,
                )
            }
            // Scope ids come from the normalized request, so a request that yields an id still
            // held in the table, in any state, is rejected.
            if (entries.containsKey(scopeId)) {
                return PaymentExportAccessScopeIssueResult.Failure(
                    PaymentExportAccessScopeIssueFailureCode.Collision,
                )
            }
            // Every retained entry counts here, whether Active, Revoked or Consumed.
            if (entries.size >= capacity) {
                return PaymentExportAccessScopeIssueResult.Failure(
                    PaymentExportAccessScopeIssueFailureCode.CapacityExceeded,
                )
            }

            // A token is drawn only after the id and capacity checks pass, and only while holding
            // the lock.
            val token = try {
                tokenSource.nextToken()
            } catch (e: Exception) {
                return PaymentExportAccessScopeIssueResult.Failure(
                    PaymentExportAccessScopeIssueFailureCode.InvalidToken,
                )
            }
            if (!PaymentExportAccessScopeCanonical.isBearerToken(token)) {
                return PaymentExportAccessScopeIssueResult.Failure(
                    PaymentExportAccessScopeIssueFailureCode.InvalidToken,
                )
            }
            // The digest check guards against two live scopes sharing one token. It compares
            // against every retained entry, not just Active ones.
            val tokenDigest = PaymentExportAccessScopeCanonical.tokenSha256(token)
            // A token whose digest is already held by another scope is rejected.
            if (
                entries.values.any { existing ->
                    MessageDigest.isEqual(existing.tokenSha256, tokenDigest)
                }
            ) {
                return PaymentExportAccessScopeIssueResult.Failure(
                    PaymentExportAccessScopeIssueFailureCode.Collision,
                )
            }
            // The secret is saved before the entry is inserted. If saving throws, no entry is
            // added, so the table never holds a scope without a stored secret.
            try {
                secretStore.save(
                    scopeId,
                    token.toByteArray(Charsets.UTF_8),
                    scope.expiresAtMillis,
                )
            } catch (e: Exception) {
                return PaymentExportAccessScopeIssueResult.Failure(
                    PaymentExportAccessScopeIssueFailureCode.SecretStoreFailure,
                )
            }
            // copyOf gives the entry its own digest array, separate from the local one.
            entries[scopeId] = Entry(scope, tokenDigest.copyOf(), EntryState.Active)
            // The raw token leaves the registry only here; afterwards the registry keeps it only
            // in the secret store.
            return PaymentExportAccessScopeIssueResult.Issued(scope, token)
        }
    }

    fun authorize(
        configuration: WalletV2FeatureConfiguration,
        request: PaymentExportAccessScopeAuthorizationRequest,
    ): PaymentExportAccessScopeAuthorizationResult {
        if (!PaymentExportAvailability.isEnabled(configuration, request.binding.request.network)) {
            return PaymentExportAccessScopeAuthorizationResult.Disabled
        }
        if (!secretStoreInitialized) {
            return authorizationFailure(PaymentExportAccessScopeAuthorizationFailureCode.SecretStoreFailure)
        }
        val binding = PaymentExportAccessScopeCanonical.normalizeBinding(request.binding)
            ?: return authorizationFailure(PaymentExportAccessScopeAuthorizationFailureCode.InvalidRequest)
        // A negative time is rejected before the lock is taken.
        if (request.nowMillis < 0 || !PaymentExportAccessScopeCanonical.isScopeId(request.scopeId)) {
            return authorizationFailure(PaymentExportAccessScopeAuthorizationFailureCode.InvalidRequest)
        }
        if (!PaymentExportAccessScopeCanonical.isBearerToken(request.bearerToken)) {
            return authorizationFailure(PaymentExportAccessScopeAuthorizationFailureCode.InvalidToken)
        }
        val suppliedTokenDigest = PaymentExportAccessScopeCanonical.tokenSha256(request.bearerToken)

        synchronized(lock) {
            // The entry is read before pruning, and preservedScopeId keeps it from being pruned,
            // so an expired scope can still be reported as Expired instead of UnknownScope.
            val entry = entries[request.scopeId]
            try {
                pruneExpiredLocked(request.nowMillis, preservedScopeId = request.scopeId)
            } catch (e: Exception) {
                return authorizationFailure(
                    PaymentExportAccessScopeAuthorizationFailureCode.SecretStoreFailure,
                )
            }
            if (entry == null) {
                return authorizationFailure(PaymentExportAccessScopeAuthorizationFailureCode.UnknownScope)
            }
            // A wrong token is reported as InvalidToken even when the scope has expired. If the
            // scope has expired, it is still deleted: with expiresAtMillis 2000, nowMillis 2000
            // and a wrong token, the entry is removed and InvalidToken is returned.
            if (!MessageDigest.isEqual(entry.tokenSha256, suppliedTokenDigest)) {
                if (request.nowMillis >= entry.scope.expiresAtMillis) {
                    try {
                        // The secret is removed before the table entry. If the removal throws, the
                        // entry stays in the table and a later call can retry.
                        secretStore.remove(request.scopeId)
                        entries.remove(request.scopeId)
                    } catch (e: Exception) {
                        return authorizationFailure(
                            PaymentExportAccessScopeAuthorizationFailureCode.SecretStoreFailure,
                        )
                    }
                }
                return authorizationFailure(PaymentExportAccessScopeAuthorizationFailureCode.InvalidToken)
            }
            // Expiry is inclusive of the boundary: with issuedAtMillis 1000 and expiresAtMillis
            // 2000, a now of 2000 already counts as expired.
            if (request.nowMillis >= entry.scope.expiresAtMillis) {
                try {
                    secretStore.remove(request.scopeId)
                    entries.remove(request.scopeId)
                } catch (e: Exception) {
                    return authorizationFailure(
                        PaymentExportAccessScopeAuthorizationFailureCode.SecretStoreFailure,
                    )
                }
                return authorizationFailure(PaymentExportAccessScopeAuthorizationFailureCode.Expired)
            }
            // The stored binding is compared by equals with the normalized binding from the
            // request.
            if (entry.scope.binding != binding) {
                return authorizationFailure(PaymentExportAccessScopeAuthorizationFailureCode.BindingMismatch)
            }
            // For example, with issuedAtMillis 1000, a now of 999 yields NotYetValid.
            if (request.nowMillis < entry.scope.issuedAtMillis) {
                return authorizationFailure(PaymentExportAccessScopeAuthorizationFailureCode.NotYetValid)
            }
            // Because used and revoked entries stay retained until expiry, a repeat call gets
            // Replay or Revoked rather than UnknownScope.
            when (entry.state) {
                EntryState.Revoked -> {
                    return authorizationFailure(PaymentExportAccessScopeAuthorizationFailureCode.Revoked)
                }
                EntryState.Consumed -> {
                    return authorizationFailure(PaymentExportAccessScopeAuthorizationFailureCode.Replay)
                }
                EntryState.Active -> Unit
            }
            val storedToken =
                try {
                    // The digest has already matched, so any disagreement with the stored secret
                    // is treated as a store fault rather than a bad token. This covers a missing
                    // secret, a differing expiry, or differing bytes.
                    secretStore.read(request.scopeId)
                } catch (e: Exception) {
                    return authorizationFailure(
                        PaymentExportAccessScopeAuthorizationFailureCode.SecretStoreFailure,
                    )
                }
            val suppliedBytes = request.bearerToken.toByteArray(Charsets.UTF_8)
            val tokenMatches =
                storedToken != null &&
                    storedToken.expiresAtMillis == entry.scope.expiresAtMillis &&
                    MessageDigest.isEqual(storedToken.bearerToken, suppliedBytes)
            // Only the local copy of the supplied token is zeroed; the array returned by the store
            // is left as is.
            suppliedBytes.fill(0)
            if (!tokenMatches) {
                return authorizationFailure(
                    PaymentExportAccessScopeAuthorizationFailureCode.SecretStoreFailure,
                )
            }
            // Tokens are single-use: the stored secret is dropped and the scope marked consumed.
            try {
                // If removing the secret throws, the entry stays Active and the same token can be
                // presented again.
                secretStore.remove(request.scopeId)
            } catch (e: Exception) {
                return authorizationFailure(
                    PaymentExportAccessScopeAuthorizationFailureCode.SecretStoreFailure,
                )
            }
            // The entry is changed in place, so the table now holds it as Consumed until it
            // expires.
            entry.state = EntryState.Consumed
            return PaymentExportAccessScopeAuthorizationResult.Authorized(entry.scope)
        }
    }

    /**
     * Revocation needs no bearer token: it checks only the scope id, the time and the network.
     */
    fun revoke(
        configuration: WalletV2FeatureConfiguration,
        network: KaspaNetwork,
        scopeId: String,
        nowMillis: Long,
    ): PaymentExportAccessScopeRevokeResult {
        if (!PaymentExportAvailability.isEnabled(configuration, network)) {
            return PaymentExportAccessScopeRevokeResult.Disabled
        }
        if (!secretStoreInitialized) {
            return revokeFailure(PaymentExportAccessScopeRevokeFailureCode.SecretStoreFailure)
        }
        if (nowMillis < 0 || !PaymentExportAccessScopeCanonical.isScopeId(scopeId)) {
            return revokeFailure(PaymentExportAccessScopeRevokeFailureCode.InvalidRequest)
        }
        synchronized(lock) {
            val entry = entries[scopeId]
            try {
                pruneExpiredLocked(nowMillis, preservedScopeId = scopeId)
            } catch (e: Exception) {
                return revokeFailure(PaymentExportAccessScopeRevokeFailureCode.SecretStoreFailure)
            }
            if (entry == null) {
                return revokeFailure(PaymentExportAccessScopeRevokeFailureCode.UnknownScope)
            }
            if (nowMillis >= entry.scope.expiresAtMillis) {
                try {
                    secretStore.remove(scopeId)
                    entries.remove(scopeId)
                } catch (e: Exception) {
                    return revokeFailure(PaymentExportAccessScopeRevokeFailureCode.SecretStoreFailure)
                }
                return revokeFailure(PaymentExportAccessScopeRevokeFailureCode.Expired)
            }
            // Only the network is compared here, not the rest of the binding.
            if (entry.scope.binding.request.network != network) {
                return revokeFailure(PaymentExportAccessScopeRevokeFailureCode.NetworkMismatch)
            }
            when (entry.state) {
                EntryState.Revoked -> {
                    return revokeFailure(PaymentExportAccessScopeRevokeFailureCode.AlreadyRevoked)
                }
                EntryState.Consumed -> {
                    return revokeFailure(
                        PaymentExportAccessScopeRevokeFailureCode.AlreadyConsumed,
                    )
                }
                EntryState.Active -> Unit
            }
            // As in authorize, the state changes only after the secret is removed, so a failed
            // removal leaves the entry Active.
            try {
                secretStore.remove(scopeId)
            } catch (e: Exception) {
                return revokeFailure(PaymentExportAccessScopeRevokeFailureCode.SecretStoreFailure)
            }
            entry.state = EntryState.Revoked
            return PaymentExportAccessScopeRevokeResult.Revoked
        }
    }

    /**
     * A negative time skips pruning, and any prune failure is swallowed, so the count can include
     * expired entries.
     */
    internal fun retainedScopeCount(nowMillis: Long): Int =
        synchronized(lock) {
            if (nowMillis >= 0) {
                runCatching { pruneExpiredLocked(nowMillis) }
            }
            entries.size
        }

    // Drops expired scopes and their stored secrets, except the one named by preservedScopeId.
    private fun pruneExpiredLocked(nowMillis: Long, preservedScopeId: String? = null) {
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key == preservedScopeId) {
                continue
            }
            if (nowMillis >= entry.value.scope.expiresAtMillis) {
                // The secret is removed before the map entry. If it throws, entries already pruned
                // stay removed, while this one and any later ones remain.
                secretStore.remove(entry.key)
                iterator.remove()
            }
        }
    }

    /**
     * state is the only mutable field. tokenSha256 is the digest of the token's UTF-8 form, as
     * computed by tokenSha256.
     */
    private data class Entry(
        val scope: PaymentExportAccessScope,
        val tokenSha256: ByteArray,
        var state: EntryState,
    )

    /**
     * Entries leave Active only through authorize (to Consumed) or revoke (to Revoked), and
     * nothing sets them back.
     */
    private enum class EntryState {
        Active,
        Revoked,
        Consumed,
    }

    companion object {
        /**
         * The default capacity, and the upper bound that the constructor enforces.
         */
        const val maximumLiveScopes = 64
    }
}
