package com.alnemex.android.wallet.inactivity

class RoomInactivityLifecycleStore(
    private val dao: InactivityLifecycleDao,
) : InactivityLifecycleCoordinatorStore {

    // Marks the single matching intent as observed for this write and supersedes the other pending ones.
    suspend fun resolveObservationInTransaction(
        write: PreparedWrite,
        winnerIntentId: String?,
    ): Boolean {
        val operation = write.event.operation ?: throw IllegalArgumentException("Required value was null.")
        val transactionId = write.event.transactionId ?: throw IllegalArgumentException("Required value was null.")
        val intents =
            loadIntentsForOutpoint(
                walletRootId = write.event.walletRootId,
                vaultId = write.event.vaultId,
                contractOutpoint = write.previous.state.contractOutpoint,
            )

        if (operation == InactivityLifecycleOperation.EXTERNAL_SPEND) {
            // An external spend belongs to no intent, so naming a winner for one is rejected.
            if (winnerIntentId != null) return false
            // Rejected while any intent already claims this transaction, or while an unbound
            // pending or cancelled intent could still turn out to own it.
            if (intents.any {
                    it.candidateTransactionId == transactionId ||
                        (
                            it.candidateTransactionId == null &&
                                it.status in
                                setOf(
                                    InactivityIntentStatus.PENDING,
                                    InactivityIntentStatus.CANCELLED,
                                )
                        )
                }
            ) {
                return false
            }
            return supersedePendingIntents(
                intents = intents,
                excludedIntentId = null,
                resolvedAtMillis = write.event.occurredAtMillis,
            )
        }

        // Any operation other than an external spend needs a winner present exactly once among the
        // outpoint's intents, so a null or unknown winnerIntentId returns false.
        val winner = intents.singleOrNull { it.intentId == winnerIntentId } ?: return false
        if (winner.status !in setOf(InactivityIntentStatus.PENDING, InactivityIntentStatus.CANCELLED) ||
            winner.operation != operation ||
            winner.contractOutpoint != write.previous.state.contractOutpoint ||
            winner.candidateTransactionId != null && winner.candidateTransactionId != transactionId ||
            write.event.occurredAtMillis < winner.updatedAtMillis
        ) {
            return false
        }
        // A second observation on an outpoint that already has an observed intent is refused, so
        // at most one intent is ever observed per outpoint.
        if (intents.any { it.status == InactivityIntentStatus.OBSERVED }) return false

        val exactMatches =
            intents.filter {
                it.operation == operation &&
                    it.status in setOf(InactivityIntentStatus.PENDING, InactivityIntentStatus.CANCELLED) &&
                    (it.candidateTransactionId == null || it.candidateTransactionId == transactionId) &&
                    write.event.occurredAtMillis >= it.updatedAtMillis &&
                    intentMatchesStateInTransaction(it, write.previous)
            }
        // The winner must be the only intent that fits this write; if two intents fit, it is
        // ambiguous and nothing is resolved.
        if (exactMatches.size != 1 || exactMatches.single().intentId != winner.intentId) return false

        // Revision and state hash are overwritten with the observed state, which is what
        // observationReplayIsAtomic compares on replay.
        val updated =
            winner.copy(
                expectedRevision = write.previous.state.revision,
                expectedStateHash = write.previous.stateHash,
                status = InactivityIntentStatus.OBSERVED,
                candidateTransactionId = transactionId,
                resolvedAtMillis = write.event.occurredAtMillis,
                updatedAtMillis = write.event.occurredAtMillis,
            )
        updated.validate()
        val entity = InactivityLifecycleCodec.intentEntity(updated)
        // Other intents are superseded only after exactly one row has been updated for the winner.
        if (dao.updateIntent(entity) != 1) return false
        return supersedePendingIntents(
            intents = intents,
            excludedIntentId = winner.intentId,
            resolvedAtMillis = write.event.occurredAtMillis,
        )
    }

    // Checks that a repeated observation finds the intents exactly as a previous resolution left them.
    suspend fun observationReplayIsAtomic(
        write: PreparedWrite,
        winnerIntentId: String?,
    ): Boolean {
        val operation = write.event.operation ?: throw IllegalArgumentException("Required value was null.")
        val transactionId = write.event.transactionId ?: throw IllegalArgumentException("Required value was null.")
        val intents =
            loadIntentsForOutpoint(
                walletRootId = write.event.walletRootId,
                vaultId = write.event.vaultId,
                contractOutpoint = write.previous.state.contractOutpoint,
            )
        // After a completed resolution no intent for this outpoint is left pending.
        if (intents.any { it.status == InactivityIntentStatus.PENDING }) return false

        if (operation == InactivityLifecycleOperation.EXTERNAL_SPEND) {
            return winnerIntentId == null &&
                intents.none { it.candidateTransactionId == transactionId }
        }

        val winner = intents.singleOrNull { it.intentId == winnerIntentId } ?: return false
        if (winner.status != InactivityIntentStatus.OBSERVED ||
            winner.operation != operation ||
            winner.contractOutpoint != write.previous.state.contractOutpoint ||
            winner.candidateTransactionId != transactionId ||
            winner.expectedRevision != write.previous.state.revision ||
            winner.expectedStateHash != write.previous.stateHash ||
            winner.updatedAtMillis != write.event.occurredAtMillis ||
            winner.resolvedAtMillis != write.event.occurredAtMillis
        ) {
            return false
        }
        // Replay also fails if any other intent on the outpoint is marked observed.
        return intents.count { it.status == InactivityIntentStatus.OBSERVED } == 1
    }

    // An intent prepared against an older revision still matches if that checkpoint shares the expected policy.
    private suspend fun intentMatchesStateInTransaction(
        intent: InactivityLifecycleIntent,
        expected: InactivityStoredState,
    ): Boolean {
        if (intent.expectedRevision == expected.state.revision &&
            intent.expectedStateHash == expected.stateHash
        ) {
            return intent.contractOutpoint == expected.state.contractOutpoint &&
                expected.state.acceptsIntent(intent.operation)
        }

        // Without the checkpoint at the intent's expected revision, the intent cannot be matched.
        val ancestor = loadCheckpoint(
            walletRootId = intent.walletRootId,
            vaultId = intent.vaultId,
            revision = intent.expectedRevision,
        ) ?: return false
        return ancestor.stateHash == intent.expectedStateHash &&
            ancestor.state.hasSameImmutablePolicy(expected.state) &&
            ancestor.beneficiaries == expected.beneficiaries &&
            ancestor.state.contractOutpoint == intent.contractOutpoint &&
            intent.contractOutpoint == expected.state.contractOutpoint &&
            ancestor.state.acceptsIntent(intent.operation)
    }

}
