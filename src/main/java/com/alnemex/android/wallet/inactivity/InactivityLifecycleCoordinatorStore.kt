/*
 * Declares suspend persistence operations for inactivity lifecycle state: two writes that take an
 * expected revision and state hash with the previous and resulting states and their event, lookups
 * of current, checkpointed and due states, and registering, listing and resolving intents. Every
 * member suspends, so it is called from a coroutine.
 */
package com.alnemex.android.wallet.inactivity

interface InactivityLifecycleCoordinatorStore {
    suspend fun apply(
        expectedRevision: Long,
        expectedStateHash: String,
        previous: InactivityStoredState,
        resulting: InactivityStoredState,
        event: InactivityLifecycleEvent
    ): InactivityLifecycleWriteResult

    /**
     * Same inputs as apply, plus a nullable winnerIntentId, so an observation write may name no
     * intent.
     */
    suspend fun applyObservation(
        expectedRevision: Long,
        expectedStateHash: String,
        previous: InactivityStoredState,
        resulting: InactivityStoredState,
        event: InactivityLifecycleEvent,
        winnerIntentId: String?
    ): InactivityLifecycleWriteResult

    suspend fun currentState(walletRootId: String, vaultId: String): InactivityStoredState?
    suspend fun checkpointState(walletRootId: String, vaultId: String, revision: Long): InactivityStoredState?
    suspend fun dueStates(walletRootId: String, nowMillis: Long, limit: Int = 128): List<InactivityStoredState>
    suspend fun registerIntent(intent: InactivityLifecycleIntent): InactivityLifecycleWriteResult
    suspend fun observationIntents(
        walletRootId: String,
        vaultId: String,
        contractOutpoint: InactivityContractOutpoint,
        observedTransactionId: String,
        limit: Int
    ): List<InactivityLifecycleIntent>

    suspend fun resolveIntent(
        walletRootId: String,
        vaultId: String,
        intentId: String,
        status: InactivityIntentStatus,
        resolvedAtMillis: Long
    ): InactivityLifecycleWriteResult
}
