/*
 * Returns the journal record for a handle; the coordinator treats null as InvalidJournal.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsMediaPresentationJournalInspector {
    suspend fun inspectPresentationMedia(
        handle: String
    ): WalletKnsMediaUploadJournalRecord?
}
