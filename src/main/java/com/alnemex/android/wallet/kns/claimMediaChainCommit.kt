/*
 * Claims the commit step of a media-chain reveal by switching a CommitReady record to Resuming and
 * building a commit claim from the updated payload. The ticket is checked against the decoded
 * payload before the phase is read. The store write happens only in the CommitReady branch.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.claimMediaChainCommit(
    claimedAtMillis: Long,
    ticket: WalletKnsMediaChainExecutionTicket,
): WalletKnsMediaChainCommitClaim {
    pruneExpiredAuthenticated(claimedAtMillis, ticket.recoveryHandle)
    val record = requiredRecord(ticket.recoveryHandle)
    val inspectedPayload = decodeAndValidate(record)
    validateMediaChainTicket(ticket, inspectedPayload)
    // CommitUnknown and RevealUnknown both fail as Resuming, while RevealReady counts as a corrupt
    // record on this path.
    val payload = when (mediaChainExecutionPhase(inspectedPayload)) {
        WalletKnsPersistedMediaChainExecutionPhase.CommitReady -> {
            // One timestamp, derived from the claim time and the stored updatedAtMillis, goes into
            // both the record metadata and the payload so they match when written.
            val updatedAtMillis = transitionTime(
                candidate = claimedAtMillis,
                previous = record.updatedAtMillis,
            )
            val transitionedRecord = record.clearMetadata().copy(
                state = WalletKnsPendingRevealState.Resuming.storageValue,
                updatedAtMillis = updatedAtMillis,
            )
            val transitionedPayload = inspectedPayload.copy(
                state = WalletKnsPendingRevealState.Resuming,
                updatedAtMillis = updatedAtMillis,
            )
            transitionExact(
                current = record,
                metadata = transitionedRecord,
                payload = transitionedPayload,
            )
            transitionedPayload
        }
        WalletKnsPersistedMediaChainExecutionPhase.CommitUnknown,
        WalletKnsPersistedMediaChainExecutionPhase.RevealUnknown ->
            recoveryFail(WalletKnsPendingRevealRecoveryFailure.Resuming)
        WalletKnsPersistedMediaChainExecutionPhase.RevealReady ->
            corruptRecord()
    }
    return payload.mediaChainCommitClaim()
}
