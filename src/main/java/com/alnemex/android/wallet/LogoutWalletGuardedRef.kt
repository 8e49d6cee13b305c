/*
 * Delegates straight to logoutWalletGuarded, adding no logic of its own.
 */
package com.alnemex.android.wallet

internal suspend fun WalletRepository.runLogoutWalletGuarded() {
    logoutWalletGuarded()
}
