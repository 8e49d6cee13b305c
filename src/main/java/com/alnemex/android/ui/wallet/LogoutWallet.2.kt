package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository

/**
 * Suspends until the repository logout returns, and any failure propagates to the caller.
 */
internal suspend fun logoutWallet(repository: WalletRepository) {
    repository.logoutWallet()
}
