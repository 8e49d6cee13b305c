/*
 * Adapts WalletRepository to WalletKnsOperationRepository by forwarding owner resolution and
 * signer creation unchanged to the repository's walletV2Kns methods.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.wallet.WalletRepository

internal class WalletRepositoryKnsOperationBridge(
    private val repository: WalletRepository,
) : WalletKnsOperationRepository {
    override suspend fun walletV2KnsResolvedOwner(
        selection: WalletKnsOwnerSelection,
    ): WalletKnsResolvedOwner = repository.walletV2KnsResolvedOwner(selection)

    /**
     * Arguments are passed by name, so each of the four values reaches the parameter of the same
     * name even if the repository declares them in another order.
     */
    override suspend fun walletV2KnsOperationSigner(
        selection: WalletKnsOwnerSelection,
        expectedOwner: WalletKnsResolvedOwner,
        authorizationLedger: WalletKnsAuthorizationLedger,
        feePolicy: NativeKaspaFeePolicy,
    ): WalletKnsOperationSigning = repository.walletV2KnsOperationSigner(
        selection = selection,
        expectedOwner = expectedOwner,
        authorizationLedger = authorizationLedger,
        feePolicy = feePolicy,
    )
}
