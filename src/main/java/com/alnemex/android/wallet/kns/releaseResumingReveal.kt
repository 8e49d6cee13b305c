package com.alnemex.android.wallet.kns

/**
 * Passes this pending reveal's recovery handle to the store's releaseResuming; nothing else
 * changes here.
 */
private suspend fun WalletKnsWriteCoordinator.releaseResumingReveal(
    pending: WalletKnsPendingReveal,
) {
    pendingRevealRecoveryStore.releaseResuming(pending.recoveryHandle)
}
