/*
 * Cancels a journal record that is still Staged or Authorized. The stored updatedAtMillis must
 * equal the caller's expected value, otherwise the call fails with Conflict.
 */
package com.alnemex.android.wallet.kns

class SafeCancel(
    private val store: WalletKnsSqliteMediaUploadJournalStore,
    private val handle: String,
    private val expectedUpdatedAtMillis: Long,
    private val now: Long,
) {
    suspend operator fun invoke(): WalletKnsMediaUploadJournalStatus = store.mutate(SqliteMutationProgress.SafeCancel) {
        val current = store.requiredRecord(handle)
        if (current.updatedAtMillis != expectedUpdatedAtMillis) {
            journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
        }
        val safeState = store.state(current.state)
        if (safeState != WalletKnsMediaUploadJournalState.Staged && safeState != WalletKnsMediaUploadJournalState.Authorized) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
        // The payload is decoded only after both checks pass. It goes to transitionExact
        // unchanged, together with the Cancelled state.
        val currentPayload = store.decodeAndValidate(current)
        val metadata = store.transitionExact(
            entity = current,
            payload = currentPayload,
            newState = WalletKnsMediaUploadJournalState.Cancelled,
            atMillis = now,
        )
        store.toStatus(metadata)
    }
}
