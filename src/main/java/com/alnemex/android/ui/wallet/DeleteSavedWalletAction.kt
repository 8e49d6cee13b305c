/*
 * Callable that deletes one saved wallet from the repository by its address; failures are not
 * caught here and reach the caller.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

internal class DeleteSavedWalletAction(
    private val walletRepository: WalletRepository,
    private val savedWallet: WalletSummary,
) {
    suspend operator fun invoke() {
        walletRepository.deleteSavedWallet(savedWallet.address)
    }
}
