/*
 * Asks the provider at providerOrigin for the status of a journaled upload under an authorization,
 * at the observed time.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsImageProviderStatusCoordinator {
    val providerOrigin: String

    suspend fun status(
        authorization: WalletKnsMediaAuthorization,
        journalRecord: WalletKnsMediaUploadJournalRecord,
        observedAtMillis: Long,
    ): WalletKnsImageProviderStatusResult
}
