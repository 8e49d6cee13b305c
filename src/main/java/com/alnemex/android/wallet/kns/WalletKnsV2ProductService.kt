/*
 * Defines the product-layer contract for writes. Callers check canStartWrites, create a draft from
 * a request, then execute it with consent and the device-authentication result, or recover a
 * listed pending write.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsV2ProductService {
    val canStartWrites: Boolean

    suspend fun recoverySummaries(): List<WalletKnsRecoverySummary>

    suspend fun createDraft(request: WalletKnsOperationRequest): WalletKnsOperationDraft

    suspend fun execute(
        draft: WalletKnsOperationDraft,
        consent: WalletKnsOperationConsent,
        deviceAuthenticationSucceeded: Boolean
    ): WalletKnsWriteReceipt

    suspend fun recover(summary: WalletKnsRecoverySummary): WalletKnsWriteReceipt
}
