/*
 * Suspends until the repository's wallet deletion call returns.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository

internal suspend fun deleteWalletFromRepository(walletRepository: WalletRepository) {
    walletRepository.deleteWallet()
}
