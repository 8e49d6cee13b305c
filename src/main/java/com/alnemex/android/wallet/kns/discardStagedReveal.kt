/*
 * Discards the staged reveal stored under the given recovery handle.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsWriteCoordinator.discardStagedReveal(
    recoveryHandle: String,
) {
    pendingRevealRecoveryStore.discardStaged(recoveryHandle)
}
