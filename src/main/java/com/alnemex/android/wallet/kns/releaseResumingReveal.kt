/*
 * Makes the same store call as releaseResumingPending, keyed by the pending reveal's handle.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsWriteCoordinator.releaseResumingReveal(
    pending: WalletKnsPendingReveal,
) {
    pendingRevealRecoveryStore.releaseResuming(pending.recoveryHandle)
}
