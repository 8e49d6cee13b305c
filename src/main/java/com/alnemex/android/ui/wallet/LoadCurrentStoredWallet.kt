/*
 * Reads the stored wallet straight from the repository, passing its nullable result through
 * unchanged.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.wallet.WalletRepository

internal fun loadCurrentStoredWallet(walletRepository: WalletRepository): StoredWallet? {
    return walletRepository.loadStoredWallet()
}
