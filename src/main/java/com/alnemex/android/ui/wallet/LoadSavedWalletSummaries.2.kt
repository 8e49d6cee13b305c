package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

/**
 * No dispatcher switch happens here, so the repository read runs on the caller's thread.
 */
internal fun loadSavedWalletSummaries(walletRepository: WalletRepository): List<WalletSummary> =
    walletRepository.savedWalletSummaries()
