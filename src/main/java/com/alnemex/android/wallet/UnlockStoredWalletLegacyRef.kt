/*
 * Returns unlockStoredWalletLegacy's possibly null summary unchanged, adding no logic.
 */
package com.alnemex.android.wallet

internal suspend fun WalletRepository.runUnlockStoredWalletLegacy(): WalletSummary? {
    return unlockStoredWalletLegacy()
}
