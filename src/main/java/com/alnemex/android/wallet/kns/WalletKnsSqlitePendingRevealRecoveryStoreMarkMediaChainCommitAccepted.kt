/*
 * Records a media-chain commit acceptance and returns the resulting persisted execution snapshot.
 * It prunes expired records (passing the ticket's handle), loads and decodes the record, and
 * checks the ticket and acceptance against the stored payload. It then derives the execution
 * phase, and only a CommitUnknown record is written as CommitAccepted.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.markMediaChainCommitAccepted(ticket: WalletKnsMediaChainExecutionTicket, acceptance: WalletKnsMediaChainAcceptance, acceptedAtMillis: Long): WalletKnsPersistedMediaChainExecutionSnapshot {
    pruneExpiredAuthenticated(acceptedAtMillis, ticket.recoveryHandle)
    val record = requiredRecord(ticket.recoveryHandle)
    val payload = decodeAndValidate(record)
    validateMediaChainTicket(ticket, payload)
    validateMediaChainAcceptance(acceptance, payload.expectedCommitTransactionId, payload)
    // Only CommitUnknown may advance here, and the other three phases are treated as a corrupt
    // record.
    val updatedPayload = when (mediaChainExecutionPhase(payload)) {
        WalletKnsPersistedMediaChainExecutionPhase.CommitUnknown -> {
            val updatedRecord = record.clearMetadata().copy(
                state = WalletKnsPendingRevealState.CommitAccepted.storageValue,
                updatedAtMillis = transitionTime(acceptedAtMillis, record.updatedAtMillis)
            )
            val acceptedPayload = payload.copy(
                state = WalletKnsPendingRevealState.CommitAccepted,
                updatedAtMillis = updatedRecord.updatedAtMillis,
                acceptedCommitTransactionId = acceptance.transactionId
            )
            transitionExact(record, updatedRecord, acceptedPayload)
            acceptedPayload
        }
        WalletKnsPersistedMediaChainExecutionPhase.CommitReady,
        WalletKnsPersistedMediaChainExecutionPhase.RevealReady,
        WalletKnsPersistedMediaChainExecutionPhase.RevealUnknown ->
            corruptRecord()
    }
    // The snapshot is built from the updated payload, so it shows the new state and timestamp.
    return updatedPayload.persistedMediaChainExecutionSnapshot()
}
