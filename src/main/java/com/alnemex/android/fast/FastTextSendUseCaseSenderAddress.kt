package com.alnemex.android.fast

import com.alnemex.android.data.StoredWallet

/**
 * Resolves the sender wallet address.
 *
 * A bound identity route uses the V2 chat sender route's address; when that
 * route or its address is missing, the stored wallet's address is used.
 */
internal suspend fun FastTextSendUseCase.resolveSenderAddress(
    usesBoundIdentityRoute: Boolean,
    storedWallet: StoredWallet,
): String = if (usesBoundIdentityRoute) {
    // A null V2 route, or a route with a null address, falls back to the stored wallet address.
    walletRepository.walletV2ChatSenderRoute()?.address
        ?: storedWallet.address
} else {
    storedWallet.address
}
