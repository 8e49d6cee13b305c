/*
 * Returns loadWalletLegacy's possibly null summary unchanged, adding no logic.
 */
package com.alnemex.android.wallet

internal suspend fun WalletRepository.runLoadWalletLegacy(): WalletSummary? {
    return loadWalletLegacy()
}
