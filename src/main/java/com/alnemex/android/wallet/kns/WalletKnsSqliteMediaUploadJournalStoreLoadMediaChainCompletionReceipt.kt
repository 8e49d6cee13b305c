/*
 * Returns the chain-completion receipt for a handle, or null when no row exists, the record isn't
 * Completed, or no chain-completion time is recorded.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqliteMediaUploadJournalStore.loadMediaChainCompletionReceipt(
    handle: String
): WalletKnsMediaChainCompletionReceipt? {
    val entity = dao.record(handle) ?: return null
    val payload = decodeAndValidate(entity)
    if (state(entity.state) != WalletKnsMediaUploadJournalState.Completed ||
        payload.chainCompletionUpdatedAtMillis == null
    ) {
        return null
    }
    return entity.clearMetadata().let { metadata ->
        issueMediaChainCompletionReceipt(metadata, payload)
    }
}
