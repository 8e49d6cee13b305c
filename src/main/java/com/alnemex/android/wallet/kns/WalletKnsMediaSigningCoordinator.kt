/*
 * Declares suspending authorize and sign for prepared media. sign takes a
 * WalletKnsMediaAuthorization, which is the type authorize returns.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsMediaSigningCoordinator {
    suspend fun authorize(
        prepared: WalletKnsPreparedMedia,
        consent: WalletKnsMediaConsent,
        authorizationId: String,
    ): WalletKnsMediaAuthorization

    suspend fun sign(
        prepared: WalletKnsPreparedMedia,
        authorization: WalletKnsMediaAuthorization,
    ): WalletKnsMediaSigningResult
}
