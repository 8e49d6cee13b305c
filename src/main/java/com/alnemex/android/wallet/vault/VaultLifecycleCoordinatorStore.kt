/*
 * Suspending persistence contract for vault lifecycle states, intents and checkpoints. Reads are
 * scoped by wallet root and vault. Due queries take a time and a row limit, and one of them also
 * filters by template ids. Both write methods take the expected state, the event and the next
 * state as JSON strings and return a VaultLifecycleWriteResult.
 */
package com.alnemex.android.wallet.vault

interface VaultLifecycleCoordinatorStore {
    suspend fun state(walletRootId: String, vaultId: String): VaultLifecycleStoredState?
    suspend fun dueStates(walletRootId: String, atMillis: Long, limit: Int): List<VaultLifecycleStoredState>
    suspend fun dueStatesForTemplates(
        walletRootId: String,
        atMillis: Long,
        templateIds: List<String>,
        limit: Int,
    ): List<VaultLifecycleStoredState>
    suspend fun checkpointByRevision(
        walletRootId: String,
        vaultId: String,
        revision: Long,
    ): VaultLifecycleStoredState?
    suspend fun intentsByTransaction(
        walletRootId: String,
        vaultId: String,
        transactionId: String,
    ): List<VaultLifecycleIntent>
    suspend fun registerIntent(intent: VaultLifecycleIntent): VaultLifecycleWriteResult
    /**
     * Takes the same three JSON strings as apply, plus an intent id that may be null.
     */
    suspend fun applyObservation(
        expectedStateJson: String,
        eventJson: String,
        nextStateJson: String,
        matchedIntentId: String?,
    ): VaultLifecycleWriteResult
    suspend fun apply(
        expectedStateJson: String,
        eventJson: String,
        nextStateJson: String,
    ): VaultLifecycleWriteResult
}
