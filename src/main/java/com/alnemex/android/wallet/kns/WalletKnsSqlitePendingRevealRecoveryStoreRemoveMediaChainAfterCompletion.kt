/*
 * Deletes a media-chain record after its chain completes and issues a cleanup receipt from the
 * completion receipt. The stored reservation must be in the RevealUnknown phase and must agree
 * with the receipt on every identifying field.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.removeMediaChainAfterCompletion(
    receipt: WalletKnsMediaChainCompletionReceipt,
): WalletKnsMediaChainCleanupReceipt {
    // A record that is already gone still yields a receipt, so repeated cleanup calls succeed.
    val current = dao.record(receipt.recoveryHandle)
        ?: return receipt.issueMediaChainCleanupReceipt()
    val payload = decodeAndValidate(current)
    val reservation = payload.persistedMediaChainReservation()
    // The receipt's accepted reveal id is checked against the expected reveal id, and the accepted
    // commit must equal the expected commit.
    if (mediaChainExecutionPhase(payload) != WalletKnsPersistedMediaChainExecutionPhase.RevealUnknown ||
        reservation.uploadJournalHandle != receipt.uploadJournalHandle ||
        reservation.recoveryHandle != receipt.recoveryHandle ||
        reservation.chainIntentSha256 != receipt.chainIntentSha256 ||
        reservation.reservationFingerprintSha256 != receipt.reservationFingerprintSha256 ||
        reservation.expectedCommitTransactionId != receipt.expectedCommitTransactionId ||
        reservation.expectedRevealTransactionId != receipt.acceptedRevealTransactionId ||
        reservation.acceptedCommitTransactionId != reservation.expectedCommitTransactionId
    ) corruptRecord()
    val deleted = dao.deleteExact(current.recoveryHandle, current.state, current.updatedAtMillis)
    if (deleted != 1) corruptRecord()
    return receipt.issueMediaChainCleanupReceipt()
}
