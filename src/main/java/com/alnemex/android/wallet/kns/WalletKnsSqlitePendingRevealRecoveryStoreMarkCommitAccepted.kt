/*
 * Moves a Staged pending reveal record that has no media-chain reservation to CommitAccepted once
 * its expected commit transaction is accepted. It prunes expired records, loads and validates the
 * record, checks the payload, then writes the record and payload together through transitionExact.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.markCommitAccepted(
    recoveryHandle: String,
    transactionId: String,
    acceptedAtMillis: Long
) {
    pruneExpiredAuthenticated(acceptedAtMillis)
    val record = requiredRecord(recoveryHandle)
    val payload = decodeAndValidate(record)
    // The record is treated as corrupt if it has a media-chain reservation, is not Staged, already
    // holds an accepted id, or the transaction id differs from the expected one.
    if (
        payload.mediaChainReservation != null ||
            payload.state != WalletKnsPendingRevealState.Staged ||
            payload.acceptedCommitTransactionId != null ||
            transactionId != payload.expectedCommitTransactionId
    ) {
        corruptRecord()
    }
    val updatedRecord = record.clearMetadata().copy(
        state = WalletKnsPendingRevealState.CommitAccepted.storageValue,
        updatedAtMillis = transitionTime(acceptedAtMillis, record.updatedAtMillis)
    )
    // The payload timestamp is copied from the record so the row and its payload carry the same
    // value.
    val updatedPayload = payload.copy(
        state = WalletKnsPendingRevealState.CommitAccepted,
        updatedAtMillis = updatedRecord.updatedAtMillis,
        acceptedCommitTransactionId = transactionId
    )
    transitionExact(record, updatedRecord, updatedPayload)
}
