/*
 * Records device-approved authorizations of operation intents and lets each one be consumed once
 * within a short lifetime. authorize validates the intent, device authentication and the id, then
 * under the lock prunes expired entries, rejects a reused id or intent hash, enforces a cap and
 * issues a receipt. consume rechecks the receipt against the intent and clock, then under the same
 * lock marks the stored entry consumed. Both maps change only while holding lock, and each intent
 * hash points back at the id that owns it.
 */
package com.alnemex.android.wallet.kns

class WalletKnsAuthorizationLedger {
    private val lock = Any()
    /**
     * Consumed entries stay here until they expire, so they still count toward the cap and still
     * block replay of their id.
     */
    private val entriesByAuthorizationId = linkedMapOf<String, AuthorizationEntry>()
    /**
     * Lets authorize reject a second authorization of the same intent while the first entry is
     * live.
     */
    private val authorizationIdByIntentHash = linkedMapOf<String, String>()

    fun authorize(
        intent: WalletKnsOperationIntent,
        authorizationId: String,
        deviceAuthenticationSucceeded: Boolean,
        nowMillis: Long,
    ): WalletKnsAuthorizationReceipt {
        // These checks run before taking the lock, so rejected requests never prune or touch the
        // maps.
        WalletKnsOperationIntentCodec.validate(intent, nowMillis)
        if (!deviceAuthenticationSucceeded) {
            throw failure(WalletKnsOperationFailure.AuthenticationDenied)
        }
        if (!isCanonicalUuid(authorizationId)) {
            throw failure(WalletKnsOperationFailure.AuthorizationMismatch)
        }

        val intentSha256 = WalletKnsOperationIntentCodec.intentSha256(intent)
        synchronized(lock) {
            // Pruning first frees expired ids, intent hashes and capacity before the replay and
            // cap checks.
            pruneExpired(nowMillis)
            if (
                authorizationId in entriesByAuthorizationId ||
                intentSha256 in authorizationIdByIntentHash
            ) {
                throw failure(WalletKnsOperationFailure.AuthorizationReplay)
            }
            if (entriesByAuthorizationId.size >= MaximumLiveAuthorizations) {
                throw failure(WalletKnsOperationFailure.AuthorizationCapacity)
            }

            val receipt = WalletKnsAuthorizationReceipt(
                authorizationId = authorizationId,
                intentSha256 = intentSha256,
                authorizedAtMillis = nowMillis,
                expiresAtMillis = minOf(
                    intent.expiresAtMillis,
                    saturatingAdd(nowMillis, MaximumReceiptTtlMillis),
                ),
            )
            entriesByAuthorizationId[authorizationId] = AuthorizationEntry(
                receipt = receipt,
                consumed = false,
            )
            authorizationIdByIntentHash[intentSha256] = authorizationId
            return receipt
        }
    }

    fun consume(
        receipt: WalletKnsAuthorizationReceipt,
        intent: WalletKnsOperationIntent,
        nowMillis: Long,
    ): WalletKnsOperationIntent {
        WalletKnsOperationIntentCodec.validate(intent, nowMillis)
        val intentSha256 = WalletKnsOperationIntentCodec.intentSha256(intent)
        // Checks needing no stored state: the receipt must carry this intent's hash as 64
        // lowercase hex, start no earlier than the intent's creation, and span a positive lifetime
        // of at most 60 seconds ending no later than the intent's expiry.
        if (
            !isCanonicalUuid(receipt.authorizationId) ||
            !isLowerHex(receipt.intentSha256, 64) ||
            receipt.intentSha256 != intentSha256 ||
            receipt.authorizedAtMillis < intent.createdAtMillis ||
            receipt.expiresAtMillis <= receipt.authorizedAtMillis ||
            receipt.expiresAtMillis - receipt.authorizedAtMillis > MaximumReceiptTtlMillis ||
            receipt.expiresAtMillis > intent.expiresAtMillis
        ) {
            throw failure(WalletKnsOperationFailure.AuthorizationMismatch)
        }
        // The window is half-open, so a receipt is unusable at exactly expiresAtMillis, matching
        // the >= test in pruneExpired.
        if (nowMillis < receipt.authorizedAtMillis || nowMillis >= receipt.expiresAtMillis) {
            throw failure(WalletKnsOperationFailure.Expired)
        }

        synchronized(lock) {
            // An id never issued, or already pruned, is reported as a mismatch rather than a
            // replay.
            val entry = entriesByAuthorizationId[receipt.authorizationId]
                ?: throw failure(WalletKnsOperationFailure.AuthorizationMismatch)
            if (entry.consumed) {
                throw failure(WalletKnsOperationFailure.AuthorizationReplay)
            }
            // Full equality rejects a receipt with altered fields but a known id; the map lookup
            // confirms this id still owns the intent hash.
            if (
                entry.receipt != receipt ||
                authorizationIdByIntentHash[intentSha256] != receipt.authorizationId
            ) {
                throw failure(WalletKnsOperationFailure.AuthorizationMismatch)
            }
            // Replaced rather than removed, so a second consume with the same receipt reports
            // AuthorizationReplay.
            entriesByAuthorizationId[receipt.authorizationId] = entry.copy(consumed = true)
        }
        return intent
    }

    /**
     * The hash mapping is dropped only when it still points at the expiring entry's id, leaving
     * any other id's mapping intact.
     */
    private fun pruneExpired(nowMillis: Long) {
        val iterator = entriesByAuthorizationId.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next().value
            if (nowMillis >= entry.receipt.expiresAtMillis) {
                iterator.remove()
                if (authorizationIdByIntentHash[entry.receipt.intentSha256] == entry.receipt.authorizationId) {
                    authorizationIdByIntentHash.remove(entry.receipt.intentSha256)
                }
            }
        }
    }

    private data class AuthorizationEntry(
        val receipt: WalletKnsAuthorizationReceipt,
        val consumed: Boolean,
    )

    companion object {
        /**
         * Counts stored entries whether consumed or not.
         */
        const val MaximumLiveAuthorizations = 16
        /**
         * Applied when issuing a receipt and checked again in consume.
         */
        const val MaximumReceiptTtlMillis = 60_000L
    }
}
