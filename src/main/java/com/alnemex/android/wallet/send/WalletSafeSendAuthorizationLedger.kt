/*
 * Issues short-lived, single-use send authorizations and later redeems each one against the intent
 * it was issued for. One lock guards both maps. entriesById keeps entries in insertion order, and
 * the hash index maps each live intent to its authorization id. Call authorize before consume.
 * Consumed entries stay in the map, and only authorize prunes expired ones.
 */
package com.alnemex.android.wallet.send

/** Bounded one-time authorization ledger. It never stores mnemonics, spend identifiers, or raw intents. */
public class WalletSafeSendAuthorizationLedger {
    private val lock = Any()
    private val entriesById = linkedMapOf<String, Entry>()
    private val authorizationIdByIntentSha256 = mutableMapOf<String, String>()

    /**
     * Validation and the device check run before the lock. An intent that still has an unexpired
     * entry, even a consumed one, is rejected as replay.
     */
    public fun authorize(
        intent: WalletSafeSendIntent,
        authorizationId: String,
        deviceAuthenticationSucceeded: Boolean,
        nowMillis: Long,
    ): WalletSafeSendAuthorization {
        intent.validate(nowMillis)
        if (!deviceAuthenticationSucceeded) {
            safeSendFail(WalletSafeSendFailureCode.AuthenticationDenied)
        }
        if (!authorizationId.isSafeSendCanonicalUuid()) {
            safeSendFail(WalletSafeSendFailureCode.AuthorizationMismatch)
        }
        return synchronized(lock) {
            // Pruning runs first so that a retry after expiry is not refused as replay or
            // capacity.
            pruneExpired(nowMillis)
            if (entriesById.containsKey(authorizationId) || authorizationIdByIntentSha256.containsKey(intent.intentSha256)) {
                safeSendFail(WalletSafeSendFailureCode.AuthorizationReplay)
            }
            // Consumed entries count here until they expire, so 16 authorizations within one
            // minute fill the ledger.
            if (entriesById.size >= MaximumLiveAuthorizations) {
                safeSendFail(WalletSafeSendFailureCode.AuthorizationCapacity)
            }
            // If adding 60,000 overflows Long, addExact throws and the intent's own expiry is used
            // instead.
            val requestedExpiry = runCatching {
                Math.addExact(nowMillis, AuthorizationLifetimeMillis)
            }.getOrElse { intent.expiresAtMillis }
            // Example: now 1,000 with intent expiry 30,000 gives 30,000, while intent expiry
            // 90,000 gives 61,000.
            val expiresAt = minOf(intent.expiresAtMillis, requestedExpiry)
            val authorization = WalletSafeSendAuthorization(
                authorizationId = authorizationId,
                intentSha256 = intent.intentSha256,
                authorizedAtMillis = nowMillis,
                expiresAtMillis = expiresAt,
            )
            entriesById[authorizationId] = Entry(authorization, consumed = false)
            authorizationIdByIntentSha256[intent.intentSha256] = authorizationId
            authorization
        }
    }

    public fun consume(
        authorization: WalletSafeSendAuthorization,
        intent: WalletSafeSendIntent,
        nowMillis: Long,
    ): WalletSafeSendIntent {
        intent.validate(nowMillis)
        // Rejects fields that authorize could not have produced for this intent: a wrong hash, an
        // issue time before intent creation, an empty or over-long window, or an expiry past the
        // intent's.
        if (!authorization.authorizationId.isSafeSendCanonicalUuid() ||
            !authorization.intentSha256.isSafeSendLowerHex(32) ||
            authorization.intentSha256 != intent.intentSha256 ||
            authorization.authorizedAtMillis < intent.createdAtMillis ||
            authorization.expiresAtMillis <= authorization.authorizedAtMillis ||
            authorization.expiresAtMillis - authorization.authorizedAtMillis > AuthorizationLifetimeMillis ||
            authorization.expiresAtMillis > intent.expiresAtMillis
        ) {
            safeSendFail(WalletSafeSendFailureCode.AuthorizationMismatch)
        }
        // The authorization is valid only in the half-open window [authorizedAt, expiresAt), which
        // matches pruneExpired.
        if (nowMillis < authorization.authorizedAtMillis || nowMillis >= authorization.expiresAtMillis) {
            safeSendFail(WalletSafeSendFailureCode.ConfirmationExpired)
        }
        val stableCopy = synchronized(lock) {
            val entry = entriesById[authorization.authorizationId] ?: safeSendFail(WalletSafeSendFailureCode.AuthorizationMismatch)
            if (entry.consumed) {
                safeSendFail(WalletSafeSendFailureCode.AuthorizationReplay)
            }
            // Data-class equality requires every field to match the stored copy.
            if (entry.authorization != authorization || authorizationIdByIntentSha256[intent.intentSha256] != authorization.authorizationId) {
                safeSendFail(WalletSafeSendFailureCode.AuthorizationMismatch)
            }
            // The entry is marked consumed rather than removed, so a second consume fails as
            // replay.
            entriesById[authorization.authorizationId] = entry.copy(consumed = true)
            intent
        }
        return stableCopy
    }

    private fun pruneExpired(nowMillis: Long) {
        val expired = entriesById.entries.iterator()
        while (expired.hasNext()) {
            val value = expired.next().value
            if (nowMillis >= value.authorization.expiresAtMillis) {
                expired.remove()
                // The hash index is cleared only while it still points at this entry's id.
                if (authorizationIdByIntentSha256[value.authorization.intentSha256] == value.authorization.authorizationId) {
                    authorizationIdByIntentSha256.remove(value.authorization.intentSha256)
                }
            }
        }
    }

    private data class Entry(
        val authorization: WalletSafeSendAuthorization,
        val consumed: Boolean,
    )

    public companion object {
        public const val MaximumLiveAuthorizations: Int = 16
        public const val AuthorizationLifetimeMillis: Long = 60_000L
    }
}
