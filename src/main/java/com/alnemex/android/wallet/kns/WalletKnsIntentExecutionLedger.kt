/*
 * Records each claimed operation intent by its SHA-256 hash until that intent expires, so a second
 * claim of the same intent fails as a replay. Validation and hashing run before the lock is taken,
 * and the map is read and written only under the lock.
 */
package com.alnemex.android.wallet.kns

class WalletKnsIntentExecutionLedger(
    private val maximumLiveIntents: Int = MaximumLiveIntents,
) {
    private val lock = Any()
    /**
     * The key is the intent hash and the value is the expiry time in epoch milliseconds, which
     * pruneExpired compares with nowMillis.
     */
    private val expiryByIntentHash = LinkedHashMap<String, Long>()

    init {
        require(maximumLiveIntents > 0)
    }

    fun claim(intent: WalletKnsOperationIntent, nowMillis: Long) {
        intent.validate(nowMillis)
        val intentHash = intent.intentSha256()
        synchronized(lock) {
            // Pruning comes first, so an entry with expiry at or before nowMillis frees its slot
            // and no longer counts as a replay.
            pruneExpired(nowMillis)
            if (expiryByIntentHash.containsKey(intentHash)) {
                fail(WalletKnsOperationFailure.AuthorizationReplay)
            }
            if (expiryByIntentHash.size >= maximumLiveIntents) {
                fail(WalletKnsOperationFailure.AuthorizationCapacity)
            }
            expiryByIntentHash[intentHash] = intent.expiresAtMillis
        }
    }

    private fun pruneExpired(nowMillis: Long) {
        val iterator = expiryByIntentHash.iterator()
        while (iterator.hasNext()) {
            if (nowMillis >= iterator.next().value) {
                iterator.remove()
            }
        }
    }

    companion object {
        const val MaximumLiveIntents = 256
    }
}
