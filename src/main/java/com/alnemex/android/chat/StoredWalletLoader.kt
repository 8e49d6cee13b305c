package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet

/**
 * Lets callers load the stored wallet by invoking this object like a function.
 */
private class StoredWalletLoader(
    private val chatSendUseCase: ChatSendUseCase,
) {
    suspend operator fun invoke(): StoredWallet =
        chatSendUseCase.walletRepository.loadStoredWallet()
}
