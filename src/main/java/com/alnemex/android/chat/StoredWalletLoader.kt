/*
 * Loads the stored wallet through the use case's repository and throws IllegalStateException when
 * no wallet is stored.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet

internal class StoredWalletLoader(
    private val chatSendUseCase: ChatSendUseCase,
) {
    suspend operator fun invoke(): StoredWallet =
        chatSendUseCase.walletRepository.loadStoredWallet() ?: error("Wallet fehlt.")
}
