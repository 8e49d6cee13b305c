/*
 * Issues a reveal-completion authorization for a media-chain ticket once the stored record, the
 * ticket and the chain acceptance all agree with each other. The record is pruned, loaded, decoded
 * and validated before any comparison, and nothing is written to the store here. Only a record in
 * the RevealUnknown phase gets an authorization.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.authorizeMediaChainRevealCompletion(
    inspectedAtMillis: Long,
    ticket: WalletKnsMediaChainExecutionTicket,
    acceptance: WalletKnsMediaChainAcceptance,
): WalletKnsMediaChainRevealCompletionAuthorization {
    pruneExpiredAuthenticated(inspectedAtMillis, ticket.recoveryHandle)
    val record = requiredRecord(ticket.recoveryHandle)
    val payload = decodeAndValidate(record)
    validateMediaChainTicket(ticket, payload)
    // The acceptance is checked against the reveal transaction id stored in the payload, not
    // against a value taken from the ticket.
    validateMediaChainAcceptance(
        acceptance = acceptance,
        expectedTransactionId = payload.expectedRevealTransactionId,
        payload = payload,
    )
    if (mediaChainExecutionPhase(payload) !=
        WalletKnsPersistedMediaChainExecutionPhase.RevealUnknown
    ) {
        recoveryFail(WalletKnsPendingRevealRecoveryFailure.Resuming)
    }
    return WalletKnsMediaChainRevealCompletionAuthorization.issue(
        issuer = WalletKnsMediaChainRevealCompletionAuthorizationIssuanceSeal,
        uploadJournalHandle = ticket.uploadJournalHandle,
        journalUpdatedAtMillis = ticket.journalUpdatedAtMillis,
        claimSourceUpdatedAtMillis = ticket.claimSourceUpdatedAtMillis,
        recoveryHandle = ticket.recoveryHandle,
        chainIntentSha256 = ticket.chainIntentSha256,
        reservationFingerprintSha256 = ticket.reservationFingerprintSha256,
        expectedCommitTransactionId = ticket.expectedCommitTransactionId,
        acceptedRevealTransactionId = acceptance.transactionId,
    )
}
