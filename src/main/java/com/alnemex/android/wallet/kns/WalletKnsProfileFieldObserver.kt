/*
 * Suspending observer contract that turns one observation request into an observation and also
 * exposes an evidence source.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsProfileFieldObserver {
    val profileEvidenceSource: WalletKnsEvidenceSource

    suspend fun observeProfileField(
        request: WalletKnsProfileFieldObservationRequest
    ): WalletKnsProfileFieldObservation
}
