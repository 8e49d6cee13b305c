/*
 * Delegates straight to deleteWalletGuarded, adding no logic of its own.
 */
package com.alnemex.android.wallet

internal suspend fun WalletRepository.runDeleteWalletGuarded() {
    deleteWalletGuarded()
}
