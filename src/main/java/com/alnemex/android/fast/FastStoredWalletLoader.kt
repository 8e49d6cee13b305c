/*
 * Returns the stored wallet from the use case's wallet repository, or null.
 */
package com.alnemex.android.fast

import com.alnemex.android.data.StoredWallet

internal class FastStoredWalletLoader(
    private val useCase: FastReferenceSendUseCase,
) {
    operator fun invoke(): StoredWallet? =
        useCase.walletRepository.loadStoredWallet()
}
