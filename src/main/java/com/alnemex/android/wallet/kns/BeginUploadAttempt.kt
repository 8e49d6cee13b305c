/*
 * Starts an upload from an Authorized record. It reads the stored authorization fields and checks
 * that now lies in [authorizedAt, expiresAt). It then moves the record to Uploading and returns an
 * attempt carrying the authorization id and expiry. A missing authorization field or provider
 * origin ends in corruptRecord().
 */
package com.alnemex.android.wallet.kns

class BeginUploadAttempt(
    private val store: WalletKnsSqliteMediaUploadJournalStore,
    private val handle: String,
    private val expectedUpdatedAtMillis: Long,
    private val now: Long,
) {
    suspend operator fun invoke(): WalletKnsMediaUploadAttempt = store.mutate(SqliteMutationProgress.BeginUploadAttempt) {
        val (current, currentPayload) = store.current(
            handle = handle,
            expectedUpdatedAtMillis = expectedUpdatedAtMillis,
            requiredState = WalletKnsMediaUploadJournalState.Authorized,
        )
        val authorizationId = currentPayload.authorizationId ?: corruptRecord()
        val authorizedAt = currentPayload.authorizedAtMillis ?: corruptRecord()
        val expiresAt = currentPayload.authorizationExpiresAtMillis ?: corruptRecord()
        // Only the presence of the provider origin is checked; its value is not used here.
        currentPayload.providerOrigin ?: corruptRecord()
        // An upload may only start inside the authorization window.
        if (now < authorizedAt || now >= expiresAt) {
            // With authorizedAt 1000 and expiresAt 2000, a now of 1999 passes, while a now of 999
            // or 2000 fails here.
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
        val metadata = store.transitionExact(
            entity = current,
            payload = currentPayload,
            newState = WalletKnsMediaUploadJournalState.Uploading,
            atMillis = now,
        )
        // The payload is rebuilt from the transition's metadata so that the returned attempt shows
        // Uploading and the new timestamps, not the pre-transition copy.
        val updatedPayload = currentPayload.copy(
            state = WalletKnsMediaUploadJournalState.Uploading,
            nextAttemptAtMillis = metadata.nextAttemptAtMillis,
            updatedAtMillis = metadata.updatedAtMillis,
        )
        store.toAttempt(
            payload = updatedPayload,
            metadata = metadata,
            authorizationId = authorizationId,
            authorizationExpiresAtMillis = expiresAt,
        )
    }
}
