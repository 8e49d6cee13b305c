/*
 * Releases the resuming state held under this pending reveal's recovery handle.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsWriteCoordinator.releaseResumingPending(
    pending: WalletKnsPendingReveal,
) {
    pendingRevealRecoveryStore.releaseResuming(pending.recoveryHandle)
}
