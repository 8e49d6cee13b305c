/*
 * Adapts a WalletKnsImageProviderClient to the WalletKnsImageProviderCoordinator interface. The
 * origin and each of the three suspend calls are forwarded to the client unchanged. It adds no
 * checks, state or retries of its own.
 */
package com.alnemex.android.wallet.kns

class WalletKnsImageProviderCoordinatorAdapter(
    private val client: WalletKnsImageProviderClient,
) : WalletKnsImageProviderCoordinator {
    /**
     * Read from the client on every access rather than cached, so it always reflects what the
     * client currently reports.
     */
    override val providerOrigin: String
        get() = client.providerOrigin

    override suspend fun requestChallenge(
        payload: WalletKnsMediaPayload,
        authorization: WalletKnsMediaAuthorization,
        mediaSignature: WalletKnsMediaSigningResult,
        providerIdempotencyId: String,
        observedAtMillis: Long,
    ): WalletKnsVerifiedImageProviderChallenge =
        client.requestChallenge(payload, authorization, mediaSignature, providerIdempotencyId, observedAtMillis)

    /**
     * Arguments reach client.upload in the same order they arrive. The verified challenge has the
     * type that requestChallenge returns.
     */
    override suspend fun upload(
        verifiedChallenge: WalletKnsVerifiedImageProviderChallenge,
        payload: WalletKnsMediaPayload,
        authorization: WalletKnsMediaAuthorization,
        mediaSignature: WalletKnsMediaSigningResult,
        providerIdempotencyId: String,
        observedAtMillis: Long,
    ): WalletKnsImageProviderUploadResult =
        client.upload(
            verifiedChallenge,
            payload,
            authorization,
            mediaSignature,
            providerIdempotencyId,
            observedAtMillis,
        )

    override suspend fun status(
        authorization: WalletKnsMediaAuthorization,
        journalRecord: WalletKnsMediaUploadJournalRecord,
        observedAtMillis: Long,
    ): WalletKnsImageProviderStatusResult =
        client.status(authorization, journalRecord, observedAtMillis)
}
