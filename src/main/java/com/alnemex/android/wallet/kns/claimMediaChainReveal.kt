/*
 * Claims the reveal step of a media-chain reveal: a RevealReady record is switched to Resuming in
 * both its stored metadata and its payload, and the updated payload becomes the reveal claim. The
 * prune, load, decode and ticket-check steps are the same as for the commit claim, but this path
 * accepts RevealReady instead of CommitReady.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.claimMediaChainReveal(
    claimedAtMillis: Long,
    ticket: WalletKnsMediaChainExecutionTicket,
): WalletKnsMediaChainRevealClaim {
    pruneExpiredAuthenticated(claimedAtMillis, ticket.recoveryHandle)
    val record = requiredRecord(ticket.recoveryHandle)
    val inspectedPayload = decodeAndValidate(record)
    validateMediaChainTicket(ticket, inspectedPayload)
    val payload = when (mediaChainExecutionPhase(inspectedPayload)) {
        // A record still at CommitReady fails as CommitNotAccepted, and both Unknown phases fail
        // as Resuming.
        WalletKnsPersistedMediaChainExecutionPhase.CommitReady ->
            recoveryFail(WalletKnsPendingRevealRecoveryFailure.CommitNotAccepted)
        WalletKnsPersistedMediaChainExecutionPhase.RevealReady -> {
            // The same timestamp goes into the metadata and the payload so they stay in step when
            // written through transitionExact.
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
    }
    return payload.mediaChainRevealClaim()
}
