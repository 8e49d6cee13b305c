/*
 * Reads the saved wallet summaries from the repository through either a suspend callable object or
 * a plain function; both return the repository's list unchanged.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

internal class LoadSavedWalletSummaries(
    private val walletRepository: WalletRepository,
) {
    suspend operator fun invoke(): List<WalletSummary> = walletRepository.savedWalletSummaries()
}

internal fun loadSavedWalletSummaries(walletRepository: WalletRepository): List<WalletSummary> =
    walletRepository.savedWalletSummaries()
