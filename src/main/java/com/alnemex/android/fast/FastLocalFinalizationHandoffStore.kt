/*
 * Defines suspend storage for handoffs and for the provenance that ties a message id to its owning
 * authority. Callers prepare a record, move it with transition against the expected prior copy,
 * and remove it when it is finished. Dependency methods record and rebind the messages that a
 * handoff waits on. removeForDeletedMessage chains get, remove, messageOwnerProvenance and
 * removeMessageOwnerProvenance to clear both kinds of record.
 */
package com.alnemex.android.fast

internal interface FastLocalFinalizationHandoffStore {
    suspend fun prepare(handoff: FastLocalFinalizationHandoff): Boolean

    suspend fun transition(
        expected: FastLocalFinalizationHandoff,
        nextState: FastLocalFinalizationHandoffState
    ): FastLocalFinalizationHandoff?

    suspend fun get(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String
    ): FastLocalFinalizationHandoff?

    suspend fun listForAuthority(
        authority: FastLocalFinalizationAuthority
    ): List<FastLocalFinalizationHandoff>

    suspend fun remove(handoff: FastLocalFinalizationHandoff): Boolean

    suspend fun removeForDeletedMessage(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String
    ): Boolean {
        val normalizedFastMessageId = fastMessageId.normalizedFinalizationValue()
        // An id that is empty after normalization matches no record, so the method returns false
        // without touching the store.
        if (normalizedFastMessageId.isEmpty()) {
            return false
        }

        get(
            authority = authority,
            fastMessageId = normalizedFastMessageId
        )?.let { handoff ->
            if (!remove(handoff)) return false
        }

        // A missing handoff is not a failure; only a failed remove stops the method before it
        // checks provenance.
        val provenance = messageOwnerProvenance(normalizedFastMessageId)
            ?: return true
        // Provenance owned by another authority is kept and false is returned, even though this
        // authority's handoff may already have been removed.
        if (provenance.authority != authority) {
            return false
        }
        return removeMessageOwnerProvenance(provenance)
    }

    suspend fun messageOwnerProvenance(
        fastMessageId: String
    ): FastLocalMessageOwnerProvenance?

    suspend fun removeMessageOwnerProvenance(
        expected: FastLocalMessageOwnerProvenance
    ): Boolean

    suspend fun dependencyOutcome(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String
    ): FastLocalFinalizationDependencyOutcome?

    suspend fun rebindAwaitingDependency(
        expected: FastLocalFinalizationHandoff,
        blockedByFastMessageId: String?,
        requiredConnectedPeerAddress: String?
    ): FastLocalFinalizationHandoff?

    suspend fun recordDependencyOutcome(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String,
        outcome: FastLocalFinalizationDependencyOutcome,
        observedAtMillis: Long
    ): Boolean
}
