/*
 * Keeps an in-memory ledger of single-use media upload authorizations behind one lock. authorize
 * checks the consent and the id, prunes expired entries and rejects a replay or a full ledger. It
 * then records the authorization under both its id and its descriptor digest. consume checks
 * freshness, requires the exact stored authorization not yet consumed, marks it consumed and
 * returns the descriptor's signing message. Consumed entries stay until a later prune drops them
 * after expiry, so within the window neither the id nor the digest can be reused.
 */
package com.alnemex.android.wallet.kns

/**
 * Single-use media upload authorizations: an authorization id and a descriptor digest can each
 * appear in only one unexpired entry. Consuming returns the descriptor's signing message.
 */
class WalletKnsMediaAuthorizationLedger {
    private val lock = Any()
    private val entriesByAuthorizationId = linkedMapOf<String, Entry>()
    private val authorizationIdByDescriptor = linkedMapOf<String, String>()

    fun authorize(
        descriptor: WalletKnsMediaDescriptor,
        consent: WalletKnsMediaConsent,
        authorizationId: String,
        nowMillis: Long,
    ): WalletKnsMediaAuthorization {
        consent.validate(descriptor, nowMillis)
        if (!authorizationId.isCanonicalMediaUuid()) failMedia(WalletKnsMediaFailure.AuthorizationMismatch)
        val descriptorSha256 = descriptor.descriptorSha256()
        synchronized(lock) {
            pruneExpired(nowMillis)
            if (authorizationId in entriesByAuthorizationId || descriptorSha256 in authorizationIdByDescriptor) {
                failMedia(WalletKnsMediaFailure.AuthorizationReplay)
            }
            // Consumed but unexpired entries still count here, so 16 of them block new
            // authorizations until some expire.
            if (entriesByAuthorizationId.size >= MaximumLiveAuthorizations) {
                failMedia(WalletKnsMediaFailure.AuthorizationCapacity)
            }
            // The entry lasts at most one minute past now, and the sum saturates at Long.MAX_VALUE
            // instead of overflowing. For example, nowMillis 1_000 and a descriptor expiring at
            // 90_000 give expiresAtMillis 61_000.
            val window = if (nowMillis > Long.MAX_VALUE - MaximumTtlMillis) Long.MAX_VALUE else nowMillis + MaximumTtlMillis
            val authorization = WalletKnsMediaAuthorization(
                authorizationId = authorizationId,
                descriptorSha256 = descriptorSha256,
                authorizedAtMillis = nowMillis,
                expiresAtMillis = minOf(descriptor.expiresAtMillis, window),
            ).validateStatic(descriptor)
            entriesByAuthorizationId[authorizationId] = Entry(authorization, consumed = false)
            authorizationIdByDescriptor[descriptorSha256] = authorizationId
            return authorization
        }
    }

    fun consume(
        authorization: WalletKnsMediaAuthorization,
        descriptor: WalletKnsMediaDescriptor,
        nowMillis: Long,
    ): String {
        authorization.validateFreshness(descriptor, nowMillis)
        synchronized(lock) {
            val entry = entriesByAuthorizationId[authorization.authorizationId]
                ?: failMedia(WalletKnsMediaFailure.AuthorizationMismatch)
            // Replay is checked before equality, so a consumed id fails as a replay even when the
            // passed authorization differs.
            if (entry.consumed) failMedia(WalletKnsMediaFailure.AuthorizationReplay)
            if (entry.authorization != authorization) failMedia(WalletKnsMediaFailure.AuthorizationMismatch)
            entriesByAuthorizationId[authorization.authorizationId] = entry.copy(consumed = true)
        }
        return descriptor.signingMessage()
    }

    private fun pruneExpired(nowMillis: Long) {
        val iterator = entriesByAuthorizationId.entries.iterator()
        while (iterator.hasNext()) {
            val authorization = iterator.next().value.authorization
            if (nowMillis >= authorization.expiresAtMillis) {
                iterator.remove()
                // The digest mapping is removed only while it still points at this id, so a
                // different id recorded for the same digest is not unlinked.
                if (authorizationIdByDescriptor[authorization.descriptorSha256] == authorization.authorizationId) {
                    authorizationIdByDescriptor.remove(authorization.descriptorSha256)
                }
            }
        }
    }

    private data class Entry(val authorization: WalletKnsMediaAuthorization, val consumed: Boolean)

    private companion object {
        const val MaximumLiveAuthorizations = 16
        const val MaximumTtlMillis = 60_000L
    }
}
