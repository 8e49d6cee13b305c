/*
 * Declares the source for KNS operations: first resolve the owner for a selection, then build a
 * signer bound to that resolved owner, an authorization ledger and a fee policy.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeKaspaFeePolicy

interface WalletKnsOperationRepository {
    suspend fun walletV2KnsResolvedOwner(
        selection: WalletKnsOwnerSelection,
    ): WalletKnsResolvedOwner

    suspend fun walletV2KnsOperationSigner(
        selection: WalletKnsOwnerSelection,
        expectedOwner: WalletKnsResolvedOwner,
        authorizationLedger: WalletKnsAuthorizationLedger,
        feePolicy: NativeKaspaFeePolicy,
    ): WalletKnsOperationSigning
}
