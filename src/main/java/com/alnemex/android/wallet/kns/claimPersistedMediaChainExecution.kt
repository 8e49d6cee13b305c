/*
 * Moves an UploadAccepted journal record to ChainPending for a persisted reservation and returns
 * an execution ticket. current loads the record only if it is in UploadAccepted at
 * expectedUpdatedAtMillis. The reservation's media binding is then checked. The chain intent,
 * recovery handle, fingerprint, source timestamp and expected commit and reveal transaction ids
 * are copied into the payload. transitionExact then writes the ChainPending state at
 * claimedAtMillis.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqliteMediaUploadJournalStore.claimPersistedMediaChainExecution(
    reservation: WalletKnsPersistedMediaChainReservation,
    expectedUpdatedAtMillis: Long,
    claimedAtMillis: Long,
): WalletKnsMediaChainExecutionTicket {
    val (submission, payload) = current(
        reservation.uploadJournalHandle,
        expectedUpdatedAtMillis,
        WalletKnsMediaUploadJournalState.UploadAccepted,
    )
    payload.validateUploadAcceptedMediaBinding(reservation)
    val claimed = payload.copy(
        chainIntentSha256 = reservation.chainIntentSha256,
        pendingRevealHandle = reservation.recoveryHandle,
        chainClaimSourceUpdatedAtMillis = expectedUpdatedAtMillis,
        chainReservationFingerprintSha256 = reservation.reservationFingerprintSha256,
        expectedCommitTransactionId = reservation.expectedCommitTransactionId,
        expectedRevealTransactionId = reservation.expectedRevealTransactionId,
    )
    val metadata = transitionExact(
        entity = submission,
        payload = claimed,
        newState = WalletKnsMediaUploadJournalState.ChainPending,
        atMillis = claimedAtMillis,
    )
    // The ticket payload matches what was stored: its state and timestamps come from the metadata
    // returned by transitionExact, not from the copy made before the transition.
    return issueMediaChainTicket(
        metadata = metadata,
        payload = claimed.copy(
            state = WalletKnsMediaUploadJournalState.ChainPending,
            nextAttemptAtMillis = metadata.nextAttemptAtMillis,
            retainedUntilMillis = metadata.retainedUntilMillis,
            createdAtMillis = metadata.createdAtMillis,
            updatedAtMillis = metadata.updatedAtMillis,
        ),
        reservation = reservation,
    )
}
