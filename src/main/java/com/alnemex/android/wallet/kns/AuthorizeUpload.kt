/*
 * Moves a Staged journal record to Authorized. It first checks the descriptor against the stored
 * payload, then copies the authorization's id, authorization time and expiry into the payload. The
 * whole step runs inside store.mutate, and the returned status is built from the metadata that
 * transitionExact produces.
 */
package com.alnemex.android.wallet.kns

class AuthorizeUpload(
    private val store: WalletKnsSqliteMediaUploadJournalStore,
    private val handle: String,
    private val expectedUpdatedAtMillis: Long,
    private val descriptor: WalletKnsMediaDescriptor,
    private val authorization: WalletKnsMediaAuthorization,
    private val now: Long,
) {
    suspend operator fun invoke(): WalletKnsMediaUploadJournalStatus = store.mutate(SqliteMutationProgress.AuthorizeUpload) {
        val (current, currentPayload) = store.current(
            handle = handle,
            expectedUpdatedAtMillis = expectedUpdatedAtMillis,
            requiredState = WalletKnsMediaUploadJournalState.Staged,
        )
        store.validateBinding(descriptor, currentPayload)
        // The payload's state field is left as it was; the new Authorized state goes to
        // transitionExact as a separate argument.
        val updatedPayload = currentPayload.copy(
            authorizationId = authorization.authorizationId,
            authorizedAtMillis = authorization.authorizedAtMillis,
            authorizationExpiresAtMillis = authorization.expiresAtMillis,
        )
        val metadata = store.transitionExact(
            entity = current,
            payload = updatedPayload,
            newState = WalletKnsMediaUploadJournalState.Authorized,
            atMillis = now,
        )
        store.toStatus(metadata)
    }
}
