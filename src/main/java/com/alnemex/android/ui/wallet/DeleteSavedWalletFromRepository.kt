/*
 * Deletes the receiver's saved wallet from the repository by its address on the IO dispatcher; any
 * exception reaches the caller.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WalletSummary.deleteSavedWalletFromRepository(walletRepository: WalletRepository) {
    withContext(Dispatchers.IO) {
        walletRepository.deleteSavedWallet(address)
    }
}
