package com.alnemex.android.wallet.kns

/**
 * Moves an UploadAccepted entry to ChainPending, recording the reservation's intent, fingerprint
 * and expected transaction ids on the payload.
 */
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
        recoveryHandleSha256 = reservation.recoveryHandle,
        preparationJournalUpdatedAtMillis = expectedUpdatedAtMillis,
        reservationFingerprintSha256 = reservation.reservationFingerprintSha256,
        commitTransactionId = reservation.expectedCommitTransactionId,
        revealTransactionId = reservation.expectedRevealTransactionId,
    )
    val metadata = transitionExact(
        current = submission,
        desired = claimed,
        newState = WalletKnsMediaUploadJournalState.ChainPending,
        now = claimedAtMillis,
    )
    // Ticket timestamps come from the metadata returned by the transition, not from the claimed
    // payload, so they match the stored row.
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
