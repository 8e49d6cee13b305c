package com.alnemex.android.wallet.inactivity

import androidx.room.withTransaction

class RoomInactivityLifecycleStore(private val database: InactivityLifecycleDatabase) : InactivityLifecycleCoordinatorStore {
    private val dao = database.inactivityLifecycleDao()

    override suspend fun observationIntents(walletRootId: String, vaultId: String, contractOutpoint: InactivityContractOutpoint, observedTransactionId: String, limit: Int): List<InactivityLifecycleIntent> {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        contractOutpoint.validate()
        requireInactivityHash(observedTransactionId)
        require(limit in 1..128)
        return database.withTransaction {
            // Keeps intents with no candidate yet or with the observed transaction as candidate.
            loadIntentsForOutpoint(walletRootId, vaultId, contractOutpoint)
                .filter { it.candidateTransactionId == null || it.candidateTransactionId == observedTransactionId }
                .take(limit)
        }
    }

    suspend fun resolveObservedWinner(walletRootId: String, vaultId: String, generation: Long, winnerIntentId: String, observedTransactionId: String, resolvedAtMillis: Long): InactivityLifecycleWriteResult {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        requireInactivityIdentifier(winnerIntentId)
        requireNonNegative(generation)
        requireInactivityHash(observedTransactionId)
        requireNonNegative(resolvedAtMillis)

        return database.withTransaction {
            val group = dao.intentsForGeneration(walletRootId, vaultId, generation, 129)
                .let(::decodeIntents)
            // singleOrNull yields null both when the id is absent and when it appears more than
            // once, so either case is a conflict.
            val winner = group.singleOrNull { it.intentId == winnerIntentId }
                ?: return@withTransaction InactivityLifecycleWriteResult.CONFLICT
            val observed = group.filter { it.status == InactivityIntentStatus.OBSERVED }
            if (winner.status == InactivityIntentStatus.OBSERVED) {
                // Already resolved: only an identical repeat of the same resolution is accepted.
                if (observed.size != 1 || winner.candidateTransactionId != observedTransactionId || winner.resolvedAtMillis != resolvedAtMillis) return@withTransaction InactivityLifecycleWriteResult.CONFLICT
                // A pending intent left in the group means an earlier resolution was incomplete,
                // so a repeat cannot be treated as idempotent.
                if (group.any { it.status == InactivityIntentStatus.PENDING }) return@withTransaction InactivityLifecycleWriteResult.CONFLICT
                val losers = group.filterNot { it.intentId == winnerIntentId }
                return@withTransaction if (losers.all { it.status in setOf(InactivityIntentStatus.SUPERSEDED, InactivityIntentStatus.CANCELLED) }) InactivityLifecycleWriteResult.IDEMPOTENT else InactivityLifecycleWriteResult.CONFLICT
            }
            // Only one intent per generation may become OBSERVED, and only from PENDING.
            if (observed.isNotEmpty() || winner.status != InactivityIntentStatus.PENDING) return@withTransaction InactivityLifecycleWriteResult.CONFLICT
            // A winner already bound to another transaction cannot be resolved by this
            // observation.
            if (winner.candidateTransactionId != null && winner.candidateTransactionId != observedTransactionId) return@withTransaction InactivityLifecycleWriteResult.CONFLICT
            val pending = group.filter { it.status == InactivityIntentStatus.PENDING }
            // The resolution time may not precede the creation of any pending intent it closes.
            if (pending.isEmpty() || pending.any { resolvedAtMillis < it.createdAtMillis }) return@withTransaction InactivityLifecycleWriteResult.CONFLICT
            // All pending intents must target the same revision, state hash and outpoint;
            // otherwise they were not competing for one state and none can win.
            if (pending.any { it.expectedRevision != winner.expectedRevision || it.expectedStateHash != winner.expectedStateHash || it.contractOutpoint != winner.contractOutpoint }) return@withTransaction InactivityLifecycleWriteResult.CONFLICT

            val observedWinner = winner.copy(candidateTransactionId = observedTransactionId, status = InactivityIntentStatus.OBSERVED, updatedAtMillis = resolvedAtMillis, resolvedAtMillis = resolvedAtMillis)
            observedWinner.validate()
            // A count other than one means the row changed or vanished; nothing has been written
            // yet, so returning is enough.
            if (dao.updateIntent(InactivityLifecycleCodec.intentEntity(observedWinner)) != 1) return@withTransaction InactivityLifecycleWriteResult.CONFLICT
            // Every other pending intent of the generation loses to the observed winner.
            for (loser in pending.filterNot { it.intentId == winnerIntentId }) {
                val superseded = loser.copy(status = InactivityIntentStatus.SUPERSEDED, updatedAtMillis = resolvedAtMillis, resolvedAtMillis = resolvedAtMillis)
                superseded.validate()
                // A throw here makes withTransaction roll back, undoing the winner's update too,
                // so a generation is never left half-resolved.
                check(dao.updateIntent(InactivityLifecycleCodec.intentEntity(superseded)) == 1)
            }
            InactivityLifecycleWriteResult.APPLIED
        }
    }

    /**
     * The previous state must match the caller's expected revision and hash; it becomes the
     * checkpoint, while the resulting state is stored.
     */
    private fun preparedWrite(expectedRevision: Long, expectedStateHash: String, previous: InactivityStoredState, resulting: InactivityStoredState, event: InactivityLifecycleEvent): PreparedWrite {
        require(expectedRevision > 0L)
        requireInactivityHash(expectedStateHash)
        require(previous.state.revision == expectedRevision)
        require(previous.stateHash == expectedStateHash)
        validateInactivityTransition(previous, resulting, event)

        return PreparedWrite(
            expectedRevision,
            expectedStateHash,
            previous,
            resulting,
            event,
            InactivityLifecycleCodec.stateEntity(resulting),
            InactivityLifecycleCodec.checkpointEntity(previous),
            InactivityLifecycleCodec.beneficiaryEntities(resulting),
            InactivityLifecycleCodec.checkpointBeneficiaryEntities(previous),
            InactivityLifecycleCodec.eventEntity(event)
        )
    }
}
