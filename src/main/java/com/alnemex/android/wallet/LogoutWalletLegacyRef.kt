/*
 * Delegates straight to logoutWalletLegacy, adding no logic of its own.
 */
package com.alnemex.android.wallet

internal suspend fun WalletRepository.runLogoutWalletLegacy() {
    logoutWalletLegacy()
}
