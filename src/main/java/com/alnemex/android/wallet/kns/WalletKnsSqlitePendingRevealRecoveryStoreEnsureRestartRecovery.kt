/*
 * On reopen, each record left in Resuming is moved back to CommitAccepted, after expired records
 * are pruned with protectedRecoveryHandle passed to be spared. A record with a media-chain
 * reservation stays as it is if its phase is CommitUnknown or RevealUnknown. Any other phase, a
 * state or commit-id mismatch, or more than 64 Resuming rows goes to corruptRecord().
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.ensureRestartRecovery(
    reopenedAtMillis: Long,
    protectedRecoveryHandle: String?,
) {
    pruneExpiredAuthenticated(reopenedAtMillis, protectedRecoveryHandle)
    // Fetch one more than allowed so an overflow can be detected.
    val resuming = dao.recordsInState(
        WalletKnsPendingRevealState.Resuming.storageValue,
        65,
    )
    if (resuming.size > 64) {
        corruptRecord()
    }
    resuming.forEach { entity ->
        val payload = decodeAndValidate(entity)
        if (payload.mediaChainReservation != null) {
            val phase = mediaChainExecutionPhase(payload)
            if (
                phase != WalletKnsPersistedMediaChainExecutionPhase.CommitUnknown &&
                phase != WalletKnsPersistedMediaChainExecutionPhase.RevealUnknown
            ) {
                corruptRecord()
            }
            return@forEach
        }
        if (
            payload.state != WalletKnsPendingRevealState.Resuming ||
            payload.acceptedCommitTransactionId != payload.expectedCommitTransactionId
        ) {
            corruptRecord()
        }
        // The new time comes from transitionTime with the row's old updatedAtMillis, and the same
        // value goes into both the row and the payload so they stay equal.
        val clear = entity.clearMetadata().copy(
            state = WalletKnsPendingRevealState.CommitAccepted.storageValue,
            updatedAtMillis = transitionTime(reopenedAtMillis, entity.updatedAtMillis),
        )
        transitionExact(
            entity,
            clear,
            payload.copy(
                state = WalletKnsPendingRevealState.CommitAccepted,
                updatedAtMillis = clear.updatedAtMillis,
            ),
        )
    }
}
