/*
 * Returns a Resuming pending-reveal record that has no media-chain reservation to CommitAccepted,
 * after first pruning expired records; a wrong state or a present reservation is treated as
 * corruption.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.releaseResuming(recoveryHandle: String, restoredAtMillis: Long) {
    pruneExpiredAuthenticated(restoredAtMillis)
    // A missing handle returns quietly instead of failing.
    val current = dao.record(recoveryHandle) ?: return
    val payload = decodeAndValidate(current)
    if (payload.mediaChainReservation != null) corruptRecord()
    if (payload.state != WalletKnsPendingRevealState.Resuming) corruptRecord()
    val nextMetadata = current.clearMetadata().copy(
        state = WalletKnsPendingRevealState.CommitAccepted.storageValue,
        updatedAtMillis = transitionTime(restoredAtMillis, current.updatedAtMillis),
    )
    transitionExact(current, nextMetadata, payload.copy(state = WalletKnsPendingRevealState.CommitAccepted, updatedAtMillis = nextMetadata.updatedAtMillis))
}
