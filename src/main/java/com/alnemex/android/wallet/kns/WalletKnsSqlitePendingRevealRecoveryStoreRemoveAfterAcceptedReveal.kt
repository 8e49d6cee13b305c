/*
 * Deletes a Resuming record without a media-chain reservation once its reveal has been accepted,
 * after checking the commit and reveal transaction ids.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.removeAfterAcceptedReveal(
    recoveryHandle: String,
    transactionId: String,
) {
    val current = requiredRecord(recoveryHandle)
    val payload = decodeAndValidate(current)
    if (payload.mediaChainReservation != null || payload.state != WalletKnsPendingRevealState.Resuming) {
        corruptRecord()
    }
    if (payload.acceptedCommitTransactionId != payload.expectedCommitTransactionId) corruptRecord()
    if (transactionId != payload.expectedRevealTransactionId) corruptRecord()
    // deleteExact receives the state and timestamp just read, and any count other than one is
    // treated as corruption.
    val deleted = dao.deleteExact(current.recoveryHandle, current.state, current.updatedAtMillis)
    if (deleted != 1) corruptRecord()
}
