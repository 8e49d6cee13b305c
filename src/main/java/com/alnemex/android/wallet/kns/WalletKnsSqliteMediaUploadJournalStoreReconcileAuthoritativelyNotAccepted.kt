/*
 * Moves an upload journal entry from UnknownOutcome to Cancelled when an authoritative check
 * reports that the upload was not accepted, storing the check time on the record and stamping the
 * transition with now.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqliteMediaUploadJournalStore.reconcileAuthoritativelyNotAccepted(
    handle: String,
    expectedUpdatedAtMillis: Long,
    result: WalletKnsMediaAuthoritativeNotAccepted,
    now: Long,
): WalletKnsMediaUploadJournalStatus {
    val (entity, record) = current(
        handle = handle,
        expectedUpdatedAtMillis = expectedUpdatedAtMillis,
        requiredState = WalletKnsMediaUploadJournalState.UnknownOutcome,
    )
    // The check must carry the record's authorization id, provider idempotency id and origin, and
    // its checkedAtMillis must not be before the entry's updatedAtMillis. Otherwise the transition
    // is refused.
    if (record.authorizationId != result.authorizationId ||
        record.providerIdempotencyId != result.providerIdempotencyId ||
        record.providerOrigin != result.providerOrigin ||
        result.checkedAtMillis < entity.updatedAtMillis
    ) journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    return transitionExact(
        entity = entity,
        payload = record.copy(
            authoritativeNotAcceptedAtMillis = result.checkedAtMillis,
        ),
        newState = WalletKnsMediaUploadJournalState.Cancelled,
        atMillis = now,
    ).toStatus()
}
