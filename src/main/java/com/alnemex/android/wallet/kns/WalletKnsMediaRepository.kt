/*
 * Declares the media gate, owner and signer lookups; signers are requested for an expected owner
 * with an authorization ledger.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsMediaRepository {
    suspend fun walletV2KnsMediaGateEnabled(): Boolean

    suspend fun walletV2KnsMediaResolvedOwner(): WalletKnsResolvedOwner

    suspend fun walletV2KnsMediaSigner(
        expectedOwner: WalletKnsResolvedOwner,
        authorizationLedger: WalletKnsMediaAuthorizationLedger
    ): WalletKnsMediaSigning
}
