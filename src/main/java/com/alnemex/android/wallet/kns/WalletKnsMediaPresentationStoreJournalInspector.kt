/*
 * Adapts the upload journal store to the presentation inspector by passing the handle straight to
 * its inspect call.
 */
package com.alnemex.android.wallet.kns

internal class WalletKnsMediaPresentationStoreJournalInspector(
    private val journal: WalletKnsMediaUploadJournalStore
) : WalletKnsMediaPresentationJournalInspector {
    override suspend fun inspectPresentationMedia(
        handle: String
    ): WalletKnsMediaUploadJournalRecord? = journal.inspect(handle)
}
