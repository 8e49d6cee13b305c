/*
 * Implements WalletKnsMediaSigningCoordinator by passing both authorize and sign, with their
 * arguments unchanged, to a WalletKnsMediaCoordinator and returning its result. It adds no checks,
 * state or error handling of its own.
 */
package com.alnemex.android.wallet.kns

class WalletKnsMediaSigningCoordinatorAdapter(
    private val coordinator: WalletKnsMediaCoordinator,
) : WalletKnsMediaSigningCoordinator {
    override suspend fun authorize(
        prepared: WalletKnsPreparedMedia,
        consent: WalletKnsMediaConsent,
        authorizationId: String,
    ): WalletKnsMediaAuthorization {
        return coordinator.authorize(prepared, consent, authorizationId)
    }

    override suspend fun sign(
        prepared: WalletKnsPreparedMedia,
        authorization: WalletKnsMediaAuthorization,
    ): WalletKnsMediaSigningResult {
        return coordinator.sign(prepared, authorization)
    }
}
