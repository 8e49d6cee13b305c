/*
 * Delegates straight to deleteWalletLegacy, adding no logic of its own.
 */
package com.alnemex.android.wallet

internal suspend fun WalletRepository.runDeleteWalletLegacy() {
    deleteWalletLegacy()
}
