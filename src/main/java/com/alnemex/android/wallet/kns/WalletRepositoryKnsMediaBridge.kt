/*
 * Adapts WalletRepository to the WalletKnsMediaRepository interface by forwarding each of its
 * three calls unchanged to the matching repository method.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletRepository

internal class WalletRepositoryKnsMediaBridge(
    private val repository: WalletRepository,
) : WalletKnsMediaRepository {
    override suspend fun walletV2KnsMediaGateEnabled(): Boolean = repository.walletV2KnsMediaGateEnabled()
    override suspend fun walletV2KnsMediaResolvedOwner(): WalletKnsResolvedOwner = repository.walletV2KnsMediaResolvedOwner()
    /**
     * The expected owner and authorization ledger pass straight through, and the bridge checks
     * neither of them.
     */
    override suspend fun walletV2KnsMediaSigner(
        expectedOwner: WalletKnsResolvedOwner,
        authorizationLedger: WalletKnsMediaAuthorizationLedger,
    ): WalletKnsMediaSigning = repository.walletV2KnsMediaSigner(expectedOwner, authorizationLedger)
}
