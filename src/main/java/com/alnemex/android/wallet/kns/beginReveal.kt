/*
 * Moves a pending reveal with no media-chain reservation from CommitAccepted to Resuming and
 * returns it as a WalletKnsPendingReveal. The stored metadata and the decoded payload get the same
 * state and timestamp and are passed to transitionExact together.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.beginReveal(
    claimedAtMillis: Long,
    recoveryHandle: String,
): WalletKnsPendingReveal {
    pruneExpiredAuthenticated(claimedAtMillis)
    val record = requiredRecord(recoveryHandle)
    val payload = decodeAndValidate(record)
    // A media-chain reservation is not expected on this path and is treated as a corrupt record.
    if (payload.mediaChainReservation != null) corruptRecord()

    // Staged fails as CommitNotAccepted and Resuming fails as Resuming, so only CommitAccepted
    // reaches the write.
    return when (payload.state) {
        WalletKnsPendingRevealState.Staged ->
            recoveryFail(WalletKnsPendingRevealRecoveryFailure.CommitNotAccepted)
        WalletKnsPendingRevealState.Resuming ->
            recoveryFail(WalletKnsPendingRevealRecoveryFailure.Resuming)
        WalletKnsPendingRevealState.CommitAccepted -> {
            val updatedAtMillis = transitionTime(
                candidate = claimedAtMillis,
                previous = record.updatedAtMillis,
            )
            val transitionedRecord = record.clearMetadata().copy(
                state = WalletKnsPendingRevealState.Resuming.storageValue,
                updatedAtMillis = updatedAtMillis,
            )
            val transitionedPayload = payload.copy(
                state = WalletKnsPendingRevealState.Resuming,
                updatedAtMillis = updatedAtMillis,
            )
            transitionExact(
                current = record,
                metadata = transitionedRecord,
                payload = transitionedPayload,
            )
            transitionedPayload.toPendingReveal()
        }
    }
}
