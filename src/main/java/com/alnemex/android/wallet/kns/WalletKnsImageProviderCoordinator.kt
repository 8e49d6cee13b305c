/*
 * Extends the status coordinator with the two steps of an upload. requestChallenge yields a
 * verified provider challenge, and upload takes that challenge together with the payload,
 * authorization, media signature and idempotency id to produce the upload result.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsImageProviderCoordinator : WalletKnsImageProviderStatusCoordinator {
    suspend fun requestChallenge(
        payload: WalletKnsMediaPayload,
        authorization: WalletKnsMediaAuthorization,
        mediaSignature: WalletKnsMediaSigningResult,
        providerIdempotencyId: String,
        observedAtMillis: Long
    ): WalletKnsVerifiedImageProviderChallenge

    suspend fun upload(
        verifiedChallenge: WalletKnsVerifiedImageProviderChallenge,
        payload: WalletKnsMediaPayload,
        authorization: WalletKnsMediaAuthorization,
        mediaSignature: WalletKnsMediaSigningResult,
        providerIdempotencyId: String,
        observedAtMillis: Long
    ): WalletKnsImageProviderUploadResult
}
