/*
 * Value record of one vault event, holding the revision it expected and the one it produced, state
 * hashes before and after, and transaction, block, DAA score and checkpoint fields that may be
 * null.
 */
package com.alnemex.android.wallet.inactivity

data class InactivityEventEntity(
    val walletRootId: String,
    val vaultId: String,
    val eventId: String,
    val eventHash: String,
    val recordHash: String,
    val eventType: String,
    val operation: String?,
    val expectedRevision: Long,
    val resultingRevision: Long,
    val previousStateHash: String,
    val resultingStateHash: String,
    val transactionId: String?,
    val blockHash: String?,
    val observedDaaScore: Long?,
    val occurredAtMillis: Long,
    val restoredCheckpointRevision: Long?,
)
