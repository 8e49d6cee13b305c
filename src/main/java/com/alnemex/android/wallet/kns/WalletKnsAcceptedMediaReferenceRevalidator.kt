/*
 * Contract for rechecking a journaled accepted media reference at an observed time, yielding a
 * receipt verification.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsAcceptedMediaReferenceRevalidator {
    val providerOrigin: String

    suspend fun revalidateAcceptedReference(
        journalRecord: WalletKnsMediaUploadJournalRecord,
        observedAtMillis: Long,
    ): WalletKnsImageProviderReceiptVerification
}
