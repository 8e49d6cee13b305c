/*
 * Keeps one positive revision per wallet binding hash in a backend, serializing every public
 * operation on one lock. By default that lock is shared by all instances in the process.
 * allocateNew issues a fresh revision and stores it. validateExistingBatch checks a batch against
 * stored values without writing. preserveExistingBatch runs the same checks and then commits only
 * the hashes not yet stored, in a single backend commit. A stored value must equal the candidate
 * exactly, and an unreadable or non-positive stored value counts as a persistence failure.
 */
package com.alnemex.android.wallet

/**
 * Pass a separate lock only to stop this ledger from serializing with other instances.
 */
class WalletRevisionLedger(
    private val backend: WalletRevisionLedgerBackend,
    private val serializationLock: Any = processSerializationLock
) {
    // The new revision is above any stored one and never earlier than nowMillis.
    fun allocateNew(walletBindingHash: String, nowMillis: Long): WalletGuardResult<Long> =
        synchronized(serializationLock) {
            if (!isCanonicalBindingHash(walletBindingHash)) {
                return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
            }
            // Absent means this is the first allocation for the hash.
            val prior = when (val read = backend.read(walletBindingHash)) {
                WalletRevisionRead.Absent -> null
                WalletRevisionRead.Unavailable ->
                    return WalletGuardResult.GuardRejected(WalletGuardRejection.PersistenceUnavailable)
                is WalletRevisionRead.Present -> read.revision.also {
                    // A non-positive stored value is reported as a persistence failure and is not
                    // overwritten.
                    if (it <= 0L) return WalletGuardResult.GuardRejected(WalletGuardRejection.PersistenceUnavailable)
                }
            }
            if (prior == Long.MAX_VALUE || nowMillis == Long.MAX_VALUE) {
                return WalletGuardResult.GuardRejected(WalletGuardRejection.RevisionOverflow)
            }
            // Example: prior 5 with now 1000 gives successor 6 and result 1000. Prior 2000 gives
            // 2001. No prior with now 0 gives 1.
            val successor = prior?.let {
                // Rejects at Long.MAX_VALUE - 1 so the successor never reaches Long.MAX_VALUE.
                if (it >= Long.MAX_VALUE - 1) {
                    return WalletGuardResult.GuardRejected(WalletGuardRejection.RevisionOverflow)
                }
                it + 1
            } ?: 1L
            val candidate = maxOf(successor, nowMillis)
            // Keeps every issued revision within 1 to Long.MAX_VALUE - 1.
            if (candidate <= 0L || candidate == Long.MAX_VALUE) {
                return WalletGuardResult.GuardRejected(WalletGuardRejection.RevisionOverflow)
            }
            // The commit happens inside the lock, so no other allocation can read the old value in
            // between. If the commit fails, no revision is returned.
            if (!backend.commit(mapOf(walletBindingHash to candidate))) {
                return WalletGuardResult.GuardRejected(WalletGuardRejection.PersistenceUnavailable)
            }
            WalletGuardResult.Allowed(candidate)
        }

    /**
     * Single-entry form of preserveExistingBatch that returns the given revision on success.
     */
    fun preserveExisting(walletBindingHash: String, walletRevision: Long): WalletGuardResult<Long> =
        when (val result = preserveExistingBatch(listOf(WalletRevisionCandidate(walletBindingHash, walletRevision)))) {
            is WalletGuardResult.Allowed -> WalletGuardResult.Allowed(walletRevision)
            is WalletGuardResult.GuardRejected -> result
        }

    /**
     * The same checks as preserveExistingBatch, but read-only.
     */
    fun validateExistingBatch(candidates: List<WalletRevisionCandidate>): WalletGuardResult<Unit> =
        synchronized(serializationLock) {
            when (val validated = validateCandidates(candidates)) {
                is WalletGuardResult.Allowed -> when (val inspected = inspectAgainstBackend(validated.value)) {
                    is WalletGuardResult.Allowed -> WalletGuardResult.Allowed(Unit)
                    is WalletGuardResult.GuardRejected -> inspected
                }
                is WalletGuardResult.GuardRejected -> validated
            }
        }

    /**
     * Validation and backend reads are redone under the lock, so the decision to write rests on
     * fresh reads. When every hash is already stored with an equal revision, no commit is made.
     */
    fun preserveExistingBatch(candidates: List<WalletRevisionCandidate>): WalletGuardResult<Unit> =
        synchronized(serializationLock) {
            when (val validated = validateCandidates(candidates)) {
                is WalletGuardResult.GuardRejected -> validated
                is WalletGuardResult.Allowed -> {
                    when (val inspected = inspectAgainstBackend(validated.value)) {
                        is WalletGuardResult.GuardRejected -> inspected
                        is WalletGuardResult.Allowed -> {
                            val updates = inspected.value
                            if (updates.isNotEmpty() && !backend.commit(updates)) {
                                return WalletGuardResult.GuardRejected(WalletGuardRejection.PersistenceUnavailable)
                            }
                            WalletGuardResult.Allowed(Unit)
                        }
                    }
                }
            }
        }

    /**
     * Keeps first-seen order and stops at the first bad candidate. Example: (h,5),(h,5) becomes
     * one entry, while (h,5),(h,6) gives RevisionConflict.
     */
    private fun validateCandidates(candidates: List<WalletRevisionCandidate>): WalletGuardResult<Map<String, Long>> {
        val normalized = linkedMapOf<String, Long>()
        for (candidate in candidates) {
            if (!isCanonicalBindingHash(candidate.walletBindingHash)) {
                return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
            }
            if (candidate.walletRevision <= 0L) {
                return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidRevision)
            }
            val existing = normalized.putIfAbsent(candidate.walletBindingHash, candidate.walletRevision)
            if (existing != null && existing != candidate.walletRevision) {
                return WalletGuardResult.GuardRejected(WalletGuardRejection.RevisionConflict)
            }
        }
        return WalletGuardResult.Allowed(normalized)
    }

    /**
     * Returns only the hashes that are absent, mapped to their candidate revisions. Example:
     * stored 7 with candidate 7 adds nothing, while stored 7 with candidate 8 is a conflict. An
     * early return is harmless because nothing has been written yet.
     */
    private fun inspectAgainstBackend(
        normalized: Map<String, Long>
    ): WalletGuardResult<Map<String, Long>> {
        val updates = linkedMapOf<String, Long>()
        for ((walletBindingHash, walletRevision) in normalized) {
            when (val read = backend.read(walletBindingHash)) {
                WalletRevisionRead.Absent -> updates[walletBindingHash] = walletRevision
                is WalletRevisionRead.Present -> {
                    if (read.revision <= 0L) {
                        return WalletGuardResult.GuardRejected(WalletGuardRejection.PersistenceUnavailable)
                    }
                    if (read.revision != walletRevision) {
                        return WalletGuardResult.GuardRejected(WalletGuardRejection.RevisionConflict)
                    }
                }
                WalletRevisionRead.Unavailable ->
                    return WalletGuardResult.GuardRejected(WalletGuardRejection.PersistenceUnavailable)
            }
        }
        return WalletGuardResult.Allowed(updates)
    }

    /**
     * Exactly 64 lowercase hex characters; uppercase letters are rejected.
     */
    private fun isCanonicalBindingHash(value: String): Boolean =
        value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }

    private companion object {
        val processSerializationLock = Any()
    }
}
