/*
 * Returns a media-chain record from RevealUnknown to CommitAccepted after an authoritative lookup
 * reports the expected reveal transaction as not found, so the reveal can be attempted again. The
 * ticket, the not-found result and a commit acceptance are all checked against the stored payload
 * before anything is written.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.rearmMediaChainRevealAfterAuthoritativeNotFound(ticket: WalletKnsMediaChainExecutionTicket, revealNotFound: WalletKnsMediaChainNotFound, commitAcceptance: WalletKnsMediaChainAcceptance, rearmedAtMillis: Long): WalletKnsPersistedMediaChainExecutionSnapshot {
    pruneExpiredAuthenticated(rearmedAtMillis, ticket.recoveryHandle)
    val record = requiredRecord(ticket.recoveryHandle)
    val payload = decodeAndValidate(record)
    validateMediaChainTicket(ticket, payload)
    validateMediaChainNotFound(revealNotFound, payload.expectedRevealTransactionId, payload)
    validateMediaChainAcceptance(commitAcceptance, payload.expectedCommitTransactionId, payload)
    // Any other phase, or a stored accepted commit id that differs from the expected one, fails
    // with Resuming rather than as a corrupt record.
    if (mediaChainExecutionPhase(payload) != WalletKnsPersistedMediaChainExecutionPhase.RevealUnknown || payload.acceptedCommitTransactionId != payload.expectedCommitTransactionId) {
        recoveryFail(WalletKnsPendingRevealRecoveryFailure.Resuming)
    }
    val updatedRecord = record.clearMetadata().copy(
        state = WalletKnsPendingRevealState.CommitAccepted.storageValue,
        updatedAtMillis = transitionTime(rearmedAtMillis, record.updatedAtMillis)
    )
    // acceptedCommitTransactionId is left unchanged because the check above requires it to equal
    // the expected commit id.
    val updatedPayload = payload.copy(
        state = WalletKnsPendingRevealState.CommitAccepted,
        updatedAtMillis = updatedRecord.updatedAtMillis
    )
    transitionExact(record, updatedRecord, updatedPayload)
    return updatedPayload.persistedMediaChainExecutionSnapshot()
}
