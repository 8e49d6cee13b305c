/*
 * Moves a pending invite recovery source out of the pending store into the vault as a B06 transfer
 * record, then removes the source with a compare-and-delete. Every step that touches the vault
 * runs inside an authority lease taken from the vault store and closed when the block ends.
 * transfer peeks the pending store, discards expired sources, inserts the target if absent, checks
 * it and deletes the source. resume re-checks a target that already exists against the originally
 * observed source before it retries the delete. Two seams hook in after the lease is acquired and
 * between storing the target and deleting the source.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.ActiveWalletGuardLease
import com.alnemex.android.wallet.WalletGuardResult

internal class DirectInviteRecoveryV3B06TransferCoordinator(
    private val pendingStore: GrowthPendingInviteStore,
    private val vaultStore: DirectInviteRecoveryV3VaultStore,
    private val targetFirstSeam: DirectInviteRecoveryV3B06TargetFirstSeam =
        DirectInviteRecoveryV3B06TargetFirstSeam.Continue,
    private val authorityLeaseSeam: DirectInviteRecoveryV3B06AuthorityLeaseSeam =
        DirectInviteRecoveryV3B06AuthorityLeaseSeam.Continue,
) {
    /**
     * Derives the identity twice from the same source and the handle's wallet binding hash and
     * compares every field, preimage bytes included. Equal results give SameTransferId with the
     * first identity, a mismatch gives Conflict, and a failed derivation gives GuardRejected. No
     * lease is taken here.
     */
    fun proveDeterministicIdentity(
        source: DirectInviteRecoveryV3B06CanonicalSource,
        currentHandle: ActiveWalletGuardHandle,
    ): DirectInviteRecoveryV3B06TransferOutcome {
        val first = DirectInviteRecoveryV3B06Transfer.deriveIdentity(source, currentHandle.walletBindingHash)
            ?: return outcome(DirectInviteRecoveryV3B06Result.GuardRejected)
        val second = DirectInviteRecoveryV3B06Transfer.deriveIdentity(source, currentHandle.walletBindingHash)
            ?: return outcome(DirectInviteRecoveryV3B06Result.GuardRejected)
        return if (first.sameAs(second)) {
            outcome(DirectInviteRecoveryV3B06Result.SameTransferId, identity = first)
        } else {
            outcome(DirectInviteRecoveryV3B06Result.Conflict)
        }
    }

    fun transfer(
        expectedHandle: ActiveWalletGuardHandle,
        nowEpochMs: Long,
    ): DirectInviteRecoveryV3B06TransferOutcome {
        // A zero or negative clock is rejected before any store is read, so the received-at and
        // expiry comparisons below always see a positive time.
        if (nowEpochMs <= 0L) return outcome(DirectInviteRecoveryV3B06Result.GuardRejected)
        return when (val source = pendingStore.recoveryPeek()) {
            // No pending source means nothing is left to move, so it counts as Complete; an
            // unreadable store maps to SecurityLocked.
            GrowthPendingInviteRecoveryPeekResult.Absent ->
                outcome(DirectInviteRecoveryV3B06Result.Complete)
            GrowthPendingInviteRecoveryPeekResult.Unavailable ->
                outcome(DirectInviteRecoveryV3B06Result.SecurityLocked)
            is GrowthPendingInviteRecoveryPeekResult.Present ->
                transferPresent(expectedHandle, nowEpochMs, source.source)
        }
    }

    /**
     * Used when a target record may already exist. The supplied record id must equal the transfer
     * id derived now from the originally observed source under the lease's binding hash, or the
     * call returns Conflict without reading the vault.
     */
    fun resume(
        expectedHandle: ActiveWalletGuardHandle,
        originallyObservedSource: DirectInviteRecoveryV3B06CanonicalSource,
        durableTargetRecordId: String,
    ): DirectInviteRecoveryV3B06TransferOutcome {
        return withAuthorityLease(expectedHandle) { lease ->
            val identity = DirectInviteRecoveryV3B06Transfer.deriveIdentity(
                originallyObservedSource,
                lease.walletBindingHash,
            ) ?: return outcome(DirectInviteRecoveryV3B06Result.GuardRejected)
            if (durableTargetRecordId != identity.transferId) {
                return outcome(DirectInviteRecoveryV3B06Result.Conflict, identity = identity)
            }
            val load = vaultStore.loadB06Record(lease, durableTargetRecordId)
            // Only a Loaded snapshot holding exactly one record gives a target. Zero or several
            // records, and every other load outcome except SecurityLocked, end in Conflict.
            val target = (load as? DirectInviteRecoveryV3LoadOutcome.Loaded)?.snapshot?.records?.singleOrNull()
                ?: return if (load is DirectInviteRecoveryV3LoadOutcome.Absent ||
                    load is DirectInviteRecoveryV3LoadOutcome.SessionAdoptionRequired ||
                    load is DirectInviteRecoveryV3LoadOutcome.GuardRejected
                ) {
                    outcome(DirectInviteRecoveryV3B06Result.Conflict)
                } else if (load is DirectInviteRecoveryV3LoadOutcome.SecurityLocked) {
                    outcome(DirectInviteRecoveryV3B06Result.SecurityLocked)
                } else {
                    outcome(DirectInviteRecoveryV3B06Result.Conflict)
                }
            val authority = DirectInviteRecoveryV3AuthorityGuardContext.from(lease.toHandle())
            if (target.recordId != durableTargetRecordId ||
                !DirectInviteRecoveryV3B06Transfer.isMinimalTarget(target, authority, originallyObservedSource)
            ) return outcome(DirectInviteRecoveryV3B06Result.Conflict, target, identity)
            // The source is peeked again after the target is verified. Absent means an earlier
            // attempt already deleted it, so the transfer is Complete.
            when (val current = pendingStore.recoveryPeek()) {
                GrowthPendingInviteRecoveryPeekResult.Absent ->
                    outcome(DirectInviteRecoveryV3B06Result.Complete, target, identity)
                GrowthPendingInviteRecoveryPeekResult.Unavailable ->
                    outcome(DirectInviteRecoveryV3B06Result.SecurityLocked, target)
                is GrowthPendingInviteRecoveryPeekResult.Present -> {
                    val identityNow = DirectInviteRecoveryV3B06Transfer.deriveIdentity(
                        current.source,
                        lease.walletBindingHash,
                    ) ?: return outcome(DirectInviteRecoveryV3B06Result.Conflict, target)
                    // The current source must match the observed one byte for byte, yield the same
                    // identity and still fit the target. Only then is the delete retried, with
                    // inserted false, so Applied reports Complete rather than TargetPersisted.
                    if (!current.source.canonicalBytes().contentEquals(originallyObservedSource.canonicalBytes()) ||
                        !identityNow.sameAs(identity) ||
                        !DirectInviteRecoveryV3B06Transfer.isMinimalTarget(
                            target,
                            authority,
                            current.source,
                        )
                    ) {
                        outcome(DirectInviteRecoveryV3B06Result.Conflict, target, identityNow)
                    } else {
                        compareDelete(lease, current.source, inserted = false, target, identity)
                    }
                }
            }
        }
    }

    private fun transferPresent(
        expectedHandle: ActiveWalletGuardHandle,
        nowEpochMs: Long,
        source: DirectInviteRecoveryV3B06CanonicalSource,
    ): DirectInviteRecoveryV3B06TransferOutcome {
        // Invalid sources and sources received after the given time are rejected before any lease
        // is acquired.
        if (!source.isValid() || source.record.receivedAtMillis > nowEpochMs) {
            return outcome(DirectInviteRecoveryV3B06Result.GuardRejected)
        }
        return withAuthorityLease(expectedHandle) { lease ->
            if (nowEpochMs >= source.record.localExpiresAtMillis) {
                val identity = DirectInviteRecoveryV3B06Transfer.deriveIdentity(
                    source,
                    lease.walletBindingHash,
                ) ?: return outcome(DirectInviteRecoveryV3B06Result.GuardRejected)
                return when (pendingStore.recoveryCompareDelete(source)) {
                    GrowthPendingInviteRecoveryCasResult.Applied,
                    GrowthPendingInviteRecoveryCasResult.Absent,
                    -> outcome(DirectInviteRecoveryV3B06Result.ExpiredDiscarded, identity = identity)
                    GrowthPendingInviteRecoveryCasResult.Stale ->
                        outcome(DirectInviteRecoveryV3B06Result.Conflict, identity = identity)
                    GrowthPendingInviteRecoveryCasResult.Unavailable ->
                        outcome(DirectInviteRecoveryV3B06Result.SecurityLocked, identity = identity)
                }
            }
            // The vault store decides whether a matching record already exists. It returns the
            // target, authority and identity alongside the insert outcome.
            val insert = vaultStore.insertB06TransferRecordIfAbsent(
                lease,
                source,
                nowEpochMs,
            )
            val target = insert.target
            when (insert.outcome) {
                is DirectInviteRecoveryV3InsertOutcome.Inserted,
                is DirectInviteRecoveryV3InsertOutcome.AlreadyMatching,
                -> {
                    // Both Inserted and AlreadyMatching need a target, authority context and
                    // identity; if any is missing, the result is Conflict and the source is left
                    // in place.
                    target ?: return outcome(DirectInviteRecoveryV3B06Result.Conflict)
                    val authority = insert.authority
                        ?: return outcome(DirectInviteRecoveryV3B06Result.Conflict)
                    val identity = insert.identity
                        ?: return outcome(DirectInviteRecoveryV3B06Result.Conflict)
                    if (!DirectInviteRecoveryV3B06Transfer.isMinimalTarget(target, authority, source)) {
                        return outcome(DirectInviteRecoveryV3B06Result.Conflict, target, identity)
                    }
                    // When the seam declines, the target stays persisted and the source stays
                    // pending, and TargetPersistedSourcePresent reports that split state.
                    if (!targetFirstSeam.continueBeforeSourceCompareDelete(target)) {
                        return outcome(
                            DirectInviteRecoveryV3B06Result.TargetPersistedSourcePresent,
                            target,
                            identity,
                        )
                    }
                    // The inserted flag records whether this call created the target, which
                    // selects TargetPersisted or Complete on a successful delete.
                    compareDelete(
                        lease,
                        source,
                        insert.outcome is DirectInviteRecoveryV3InsertOutcome.Inserted,
                        target,
                        identity,
                    )
                }
                DirectInviteRecoveryV3InsertOutcome.Conflict ->
                    outcome(DirectInviteRecoveryV3B06Result.Conflict, target)
                DirectInviteRecoveryV3InsertOutcome.SessionAdoptionRequired ->
                    outcome(DirectInviteRecoveryV3B06Result.SessionAdoptionRequired, target)
                DirectInviteRecoveryV3InsertOutcome.GuardRejected ->
                    outcome(DirectInviteRecoveryV3B06Result.GuardRejected, target)
                DirectInviteRecoveryV3InsertOutcome.SecurityLocked ->
                    outcome(DirectInviteRecoveryV3B06Result.SecurityLocked, target)
            }
        }
    }

    /**
     * Deletes the source only while the lease is still open; a closed lease gives GuardRejected
     * with the target and identity attached.
     */
    private fun compareDelete(
        authority: ActiveWalletGuardLease,
        source: DirectInviteRecoveryV3B06CanonicalSource,
        inserted: Boolean,
        target: DirectInviteRecoveryV3Record,
        identity: DirectInviteRecoveryV3B06TransferIdentity,
    ): DirectInviteRecoveryV3B06TransferOutcome {
        if (!authority.isOpen) return outcome(DirectInviteRecoveryV3B06Result.GuardRejected, target, identity)
        val result = pendingStore.recoveryCompareDelete(source)
        return when (result) {
            GrowthPendingInviteRecoveryCasResult.Applied ->
                outcome(
                    if (inserted) DirectInviteRecoveryV3B06Result.TargetPersisted
                    else DirectInviteRecoveryV3B06Result.Complete,
                    target,
                    identity,
                )
            // Absent means the source was already removed, so the transfer counts as Complete.
            // Stale means the stored source no longer matches and gives Conflict.
            GrowthPendingInviteRecoveryCasResult.Absent ->
                outcome(DirectInviteRecoveryV3B06Result.Complete, target, identity)
            GrowthPendingInviteRecoveryCasResult.Stale ->
                outcome(DirectInviteRecoveryV3B06Result.Conflict, target, identity)
            GrowthPendingInviteRecoveryCasResult.Unavailable ->
                outcome(DirectInviteRecoveryV3B06Result.SecurityLocked, target, identity)
        }
    }

    // Runs the block while holding the authority lease; the lease is closed afterwards.
    private inline fun withAuthorityLease(
        expectedHandle: ActiveWalletGuardHandle,
        onAllowed: (ActiveWalletGuardLease) -> DirectInviteRecoveryV3B06TransferOutcome,
    ): DirectInviteRecoveryV3B06TransferOutcome {
        // A rejected guard returns before the try block, so there is no lease to close on that
        // path.
        val authority = when (val guarded = vaultStore.acquireB06AuthorityLease(expectedHandle)) {
            is WalletGuardResult.Allowed -> guarded.value
            is WalletGuardResult.GuardRejected ->
                return outcome(DirectInviteRecoveryV3B06Result.GuardRejected)
        }
        // The block is inlined, so its return statements leave the calling function directly;
        // finally still closes the lease on those returns and on exceptions.
        try {
            // The seam runs inside the try, so the lease is closed even if the seam throws.
            authorityLeaseSeam.afterAuthorityLeaseAcquired()
            return onAllowed(authority)
        } finally {
            authority.close()
        }
    }

    /**
     * Builds the result; target and identity stay null unless the caller knows them.
     */
    private fun outcome(
        result: DirectInviteRecoveryV3B06Result,
        target: DirectInviteRecoveryV3Record? = null,
        identity: DirectInviteRecoveryV3B06TransferIdentity? = null,
    ) = DirectInviteRecoveryV3B06TransferOutcome(result, target, identity)
}
