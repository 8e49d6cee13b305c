/*
 * Describes one lifecycle event that moves a vault's state forward by exactly one revision and
 * links the previous and resulting state hashes. validate applies the field rules first and then
 * the rules for each event type.
 */
package com.alnemex.android.wallet.inactivity

data class InactivityLifecycleEvent(
    val walletRootId: String,
    val vaultId: String,
    val eventId: String,
    val eventHash: String,
    val type: InactivityLifecycleEventType,
    val operation: InactivityLifecycleOperation?,
    val expectedRevision: Long,
    val resultingRevision: Long,
    val previousStateHash: String,
    val resultingStateHash: String,
    val transactionId: String?,
    val blockHash: String?,
    val observedDaaScore: Long?,
    val occurredAtMillis: Long,
    val restoredCheckpointRevision: Long? = null,
) {
    fun validate() {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        requireInactivityHash(eventId)
        requireInactivityHash(eventHash)
        require(expectedRevision > 0L)
        // Keeps expectedRevision + 1 from overflowing; for example, expected 5 must give resulting
        // 6.
        require(expectedRevision < Long.MAX_VALUE)
        require(resultingRevision == expectedRevision + 1L)
        requireInactivityHash(previousStateHash)
        requireInactivityHash(resultingStateHash)
        requireOptionalInactivityHash(transactionId)
        requireOptionalInactivityHash(blockHash)
        // Transaction id and block hash form a pair: either both are set or both are null.
        require((transactionId == null) == (blockHash == null))
        requireOptionalNonNegative(observedDaaScore)
        requireNonNegative(occurredAtMillis)
        requireOptionalNonNegative(restoredCheckpointRevision)
        // A transition observed needs an operation, a transaction, a block and a DAA score; a
        // reorg needs a checkpoint revision and no operation; the other two types carry neither.
        when (type) {
            InactivityLifecycleEventType.TRANSITION_OBSERVED -> {
                require(operation != null)
                require(transactionId != null && blockHash != null)
                require(observedDaaScore != null)
                require(restoredCheckpointRevision == null)
            }
            InactivityLifecycleEventType.REORG -> {
                require(operation == null)
                // The general check above lets zero through, but a reorg must restore a revision
                // of at least 1.
                require(restoredCheckpointRevision != null && restoredCheckpointRevision > 0L)
            }
            InactivityLifecycleEventType.OBSERVE_UNSPENT,
            InactivityLifecycleEventType.RESCHEDULE,
            -> {
                require(operation == null)
                require(restoredCheckpointRevision == null)
            }
        }
    }
}
