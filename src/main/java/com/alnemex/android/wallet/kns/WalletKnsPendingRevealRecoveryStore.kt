/*
 * Keeps signed reveal transactions in memory between staging and an accepted reveal, keyed by
 * random UUID handles. A record moves from Staged to CommitAccepted through markCommitAccepted,
 * then to Resuming through beginReveal. From Resuming it is either deleted by
 * removeAfterAcceptedReveal or returned to CommitAccepted by releaseResuming. Only a Staged record
 * can be dropped through discardStaged. Every method holds one lock over the map, and five of them
 * first prune expired records that are not Resuming, using the injected clock.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.wallet.WalletAddressRoute
import java.util.Locale
import java.util.UUID

/**
 * Capacity, clock and handle source are injected, so tests can fix the time and the handles.
 */
internal class WalletKnsPendingRevealRecoveryStore(
    private val maximumPendingReveals: Int = MaximumPendingReveals,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val handleGenerator: () -> String = {
        UUID.randomUUID().toString().lowercase(Locale.US)
    },
) : WalletKnsPendingRevealStore {

    // Guards recordsByHandle and every state change, so each public method sees and updates
    // records atomically.
    private val lock = Any()
    private val recordsByHandle = LinkedHashMap<String, Record>()

    init {
        // Capacity must be between 1 and the default of 64; larger values fail at construction.
        require(maximumPendingReveals in 1..MaximumPendingReveals)
    }

    override suspend fun stage(
        operation: WalletKnsOperation,
        route: WalletAddressRoute,
        identitySequence: Long,
        intentSha256: String,
        expectedCommitTransactionId: String,
        signedReveal: NativeSignedContextualMessageTransaction,
    ): String = synchronized(lock) {
        val now = nowMillis()
        // A zero or negative clock reading is rejected as CorruptRecord before any record is
        // touched.
        if (now <= 0L) recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
        // Pruning runs before the capacity check, so expired records free their slots for this
        // stage call.
        pruneExpired(now)
        // With the default limit, a 65th live record fails with Capacity, not by evicting an older
        // one.
        if (recordsByHandle.size >= maximumPendingReveals) {
            recoveryFail(WalletKnsPendingRevealRecoveryFailure.Capacity)
        }
        val handle = uniqueHandle()
        // The handle is generated before this check, but nothing is stored yet, so a reveal
        // without a transaction id leaves the map unchanged.
        val revealTransactionId = signedReveal.transactionIdHex
            ?: recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
        // Example: staging at 1,000 ms gives an expiry of 86,401,000 ms.
        val recoveryExpiry = recoveryExpiry(stagedAtMillis = now)
        recordsByHandle[handle] = Record(
            recoveryHandle = handle,
            operation = operation,
            route = route,
            identitySequence = identitySequence,
            intentSha256 = intentSha256,
            expectedCommitTransactionId = expectedCommitTransactionId,
            expectedRevealTransactionId = revealTransactionId,
            signedReveal = signedReveal,
            createdAtMillis = now,
            recoveryExpiresAtMillis = recoveryExpiry,
        )
        handle
    }

    override suspend fun markCommitAccepted(
        recoveryHandle: String,
        transactionId: String,
    ): Unit = synchronized(lock) {
        val now = nowMillis()
        if (now <= 0L) recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
        pruneExpired(now)
        val record = recordsByHandle[recoveryHandle]
            ?: recoveryFail(WalletKnsPendingRevealRecoveryFailure.NotFound)
        // The commit id must equal the expected one and can be accepted only once, from Staged. A
        // repeat call with the same id also fails as CorruptRecord.
        if (
            transactionId != record.expectedCommitTransactionId ||
            record.acceptedCommitTransactionId != null ||
            record.state != WalletKnsPendingRevealState.Staged
        ) {
            recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
        }
        record.acceptedCommitTransactionId = transactionId
        record.state = WalletKnsPendingRevealState.CommitAccepted
    }

    override suspend fun beginReveal(recoveryHandle: String): WalletKnsPendingReveal =
        synchronized(lock) {
            // Unlike most methods, this one prunes without first rejecting a non-positive clock.
            pruneExpired(nowMillis())
            val record = recordsByHandle[recoveryHandle]
                ?: recoveryFail(WalletKnsPendingRevealRecoveryFailure.NotFound)
            when (record.state) {
                WalletKnsPendingRevealState.Staged -> recoveryFail(
                    WalletKnsPendingRevealRecoveryFailure.CommitNotAccepted,
                )
                WalletKnsPendingRevealState.Resuming -> recoveryFail(
                    WalletKnsPendingRevealRecoveryFailure.Resuming,
                )
                // Switching to Resuming claims the record. A second beginReveal fails with
                // Resuming until releaseResuming or removeAfterAcceptedReveal runs. Pruning also
                // skips the record while it is claimed.
                WalletKnsPendingRevealState.CommitAccepted -> {
                    val commitTransactionId = record.acceptedCommitTransactionId
                        ?: recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
                    if (commitTransactionId != record.expectedCommitTransactionId) {
                        recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
                    }
                    record.state = WalletKnsPendingRevealState.Resuming
                    WalletKnsPendingReveal(
                        recoveryHandle = record.recoveryHandle,
                        operation = record.operation,
                        route = record.route,
                        identitySequence = record.identitySequence,
                        intentSha256 = record.intentSha256,
                        expectedCommitTransactionId = record.expectedCommitTransactionId,
                        expectedRevealTransactionId = record.expectedRevealTransactionId,
                        signedReveal = record.signedReveal,
                        acceptedCommitTransactionId = commitTransactionId,
                        state = WalletKnsPendingRevealState.Resuming,
                    )
                }
            }
        }

    override suspend fun releaseResuming(recoveryHandle: String): Unit = synchronized(lock) {
        // An unknown handle, including one already pruned or removed, is ignored without error.
        val record = recordsByHandle[recoveryHandle] ?: return
        if (record.state != WalletKnsPendingRevealState.Resuming) {
            recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
        }
        // Pruning skipped this record while it was Resuming, so an expiry that passed in the
        // meantime is applied here instead of restoring it.
        if (nowMillis() >= record.recoveryExpiresAtMillis) {
            recordsByHandle.remove(recoveryHandle)
        } else {
            record.state = WalletKnsPendingRevealState.CommitAccepted
        }
    }

    override suspend fun removeAfterAcceptedReveal(
        recoveryHandle: String,
        transactionId: String,
    ): Unit = synchronized(lock) {
        val record = recordsByHandle[recoveryHandle]
            ?: recoveryFail(WalletKnsPendingRevealRecoveryFailure.NotFound)
        // Removal needs the claim from beginReveal and the reveal id fixed at stage time. Any
        // mismatch keeps the record and fails as CorruptRecord.
        if (
            record.acceptedCommitTransactionId != record.expectedCommitTransactionId ||
            transactionId != record.expectedRevealTransactionId ||
            record.state != WalletKnsPendingRevealState.Resuming
        ) {
            recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
        }
        recordsByHandle.remove(recoveryHandle)
    }

    override suspend fun discardStaged(recoveryHandle: String): Unit = synchronized(lock) {
        // Records past Staged are kept silently, so a record whose commit was accepted cannot be
        // discarded through this path.
        val record = recordsByHandle[recoveryHandle] ?: return
        if (
            record.state == WalletKnsPendingRevealState.Staged &&
            record.acceptedCommitTransactionId == null
        ) {
            recordsByHandle.remove(recoveryHandle)
        }
    }

    // Resuming records are left out because they are already claimed. Ties in creation time are
    // ordered by handle, so the order is deterministic.
    override suspend fun recoveryCandidates(): List<WalletKnsPendingRevealRecoveryCandidate> =
        synchronized(lock) {
            val now = nowMillis()
            if (now <= 0L) recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
            pruneExpired(now)
            recordsByHandle.values
                .asSequence()
                .filter {
                    it.state == WalletKnsPendingRevealState.Staged ||
                        it.state == WalletKnsPendingRevealState.CommitAccepted
                }
                .sortedWith(compareBy<Record> { it.createdAtMillis }.thenBy { it.recoveryHandle })
                .map {
                    WalletKnsPendingRevealRecoveryCandidate(
                        recoveryHandle = it.recoveryHandle,
                        state = it.state,
                        recoveryExpiresAtMillis = it.recoveryExpiresAtMillis,
                    )
                }
                .toList()
        }

    override suspend fun inspectRecovery(
        recoveryHandle: String,
    ): WalletKnsPendingRevealRecoveryInspection = synchronized(lock) {
        val now = nowMillis()
        if (now <= 0L) recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
        pruneExpired(now)
        val record = recordsByHandle[recoveryHandle]
            ?: recoveryFail(WalletKnsPendingRevealRecoveryFailure.NotFound)
        WalletKnsPendingRevealRecoveryInspection(
            recoveryHandle = record.recoveryHandle,
            state = record.state,
            route = record.route,
            identitySequence = record.identitySequence,
            expectedCommitTransactionId = record.expectedCommitTransactionId,
            recoveryExpiresAtMillis = record.recoveryExpiresAtMillis,
        )
    }

    // Resuming records are never pruned here. They expire only through releaseResuming.
    private fun pruneExpired(nowMillis: Long) {
        val iterator = recordsByHandle.entries.iterator()
        while (iterator.hasNext()) {
            val record = iterator.next().value
            if (
                record.state != WalletKnsPendingRevealState.Resuming &&
                nowMillis >= record.recoveryExpiresAtMillis
            ) {
                iterator.remove()
            }
        }
    }

    // Tries up to eight times. Each candidate is trimmed and lowercased, then rejected if it is
    // not a canonical UUID or is already in use. Running out of attempts is reported as Capacity.
    private fun uniqueHandle(): String {
        repeat(MaximumHandleGenerationAttempts) {
            val handle = handleGenerator().trim().lowercase(Locale.US)
            if (handle.isCanonicalUuid() && handle !in recordsByHandle) return handle
        }
        recoveryFail(WalletKnsPendingRevealRecoveryFailure.Capacity)
    }

    private fun recoveryExpiry(stagedAtMillis: Long): Long {
        // Guards the addition below against Long overflow for clock values near Long.MAX_VALUE.
        if (stagedAtMillis > Long.MAX_VALUE - RecoveryRetentionMillis) {
            recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
        }
        return stagedAtMillis + RecoveryRetentionMillis
    }

    // Only acceptedCommitTransactionId and state change after staging. All other fields are fixed
    // when the record is created.
    private class Record(
        val recoveryHandle: String,
        val operation: WalletKnsOperation,
        val route: WalletAddressRoute,
        val identitySequence: Long,
        val intentSha256: String,
        val expectedCommitTransactionId: String,
        val expectedRevealTransactionId: String,
        val signedReveal: NativeSignedContextualMessageTransaction,
        val createdAtMillis: Long,
        val recoveryExpiresAtMillis: Long,
        var acceptedCommitTransactionId: String? = null,
        var state: WalletKnsPendingRevealState = WalletKnsPendingRevealState.Staged,
    )

    companion object {
        private const val MaximumHandleGenerationAttempts = 8
        /**
         * 24 hours, which is 86,400,000 ms, from staging until pruning may drop a record.
         */
        const val RecoveryRetentionMillis = 24L * 60L * 60L * 1_000L
        const val MaximumPendingReveals = 64
    }
}
