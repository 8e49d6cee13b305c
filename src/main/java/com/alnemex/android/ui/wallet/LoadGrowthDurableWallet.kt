/*
 * Loads the stored wallet summary from the repository; it is null when the repository has no
 * wallet.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

private suspend fun loadGrowthDurableWallet(
    walletRepository: WalletRepository
): WalletSummary? {
    return walletRepository.loadWallet()
}
