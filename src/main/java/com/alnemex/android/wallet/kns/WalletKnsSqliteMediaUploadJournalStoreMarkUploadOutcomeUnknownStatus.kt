/*
 * Loads the record through current with the expected update time and the Uploading state, then
 * moves it to UnknownOutcome at now and returns the resulting status.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqliteMediaUploadJournalStore.markUploadOutcomeUnknownStatus(
    handle: String,
    expectedUpdatedAtMillis: Long,
    now: Long
): WalletKnsMediaUploadJournalStatus {
    val (entity, payload) = current(
        handle,
        expectedUpdatedAtMillis,
        WalletKnsMediaUploadJournalState.Uploading
    )
    return toStatus(
        transitionExact(entity, payload, WalletKnsMediaUploadJournalState.UnknownOutcome, now)
    )
}
