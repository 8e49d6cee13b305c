/*
 * Lists Completed terminal records whose chain completion is recorded but whose cleanup isn't yet
 * acknowledged.
 */
package com.alnemex.android.wallet.kns

/**
 * The sequence is lazy, so decoding stops once limit receipts are found, and a limit of 0 yields
 * an empty list.
 */
internal suspend fun WalletKnsSqliteMediaUploadJournalStore.loadPendingMediaChainCleanupReceipts(
    limit: Int
): List<WalletKnsMediaChainCompletionReceipt> = dao.terminalRecords()
    .asSequence()
    .filter { state(it.state) == WalletKnsMediaUploadJournalState.Completed }
    .map { it.clearMetadata() to decodeAndValidate(it) }
    .filter { (_, payload) ->
        payload.chainCompletionUpdatedAtMillis != null &&
            payload.chainCleanupAcknowledgedAtMillis == null
    }
    .take(limit)
    .map { (metadata, payload) -> issueMediaChainCompletionReceipt(metadata, payload) }
    .toList()
