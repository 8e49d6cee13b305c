/*
 * Records that chain cleanup was acknowledged for an upload and moves the record to Completed. The
 * record is found by the receipt's journal handle, with no caller-supplied timestamp check. The
 * receipt is validated before the acknowledgement time is stamped.
 */
package com.alnemex.android.wallet.kns

class ChainCleanupAcknowledgement(
    private val store: WalletKnsSqliteMediaUploadJournalStore,
    private val receipt: WalletKnsMediaChainCleanupReceipt,
    private val now: Long,
) {
    suspend operator fun invoke(): WalletKnsMediaUploadJournalStatus = store.mutate(SqliteMutationProgress.AcknowledgeChainCleanup) {
        val current = store.requiredRecord(receipt.uploadJournalHandle)
        val currentPayload = store.decodeAndValidate(current)
        store.validateMediaChainCleanupReceipt(receipt, current.clearMetadata(), currentPayload)
        // A repeat acknowledgement returns the current status unchanged, so calling this twice is
        // harmless.
        if (currentPayload.chainCleanupAcknowledgedAtMillis != null) {
            return@mutate store.toStatus(current.clearMetadata())
        }
        val acknowledgedAt = store.transitionTime(now, current.updatedAtMillis)
        val updatedPayload = currentPayload.copy(
            schemaVersion = 3,
            chainCleanupAcknowledgedAtMillis = acknowledgedAt,
        )
        val metadata = store.transitionExact(
            entity = current,
            payload = updatedPayload,
            newState = WalletKnsMediaUploadJournalState.Completed,
            atMillis = now,
        )
        store.toStatus(metadata)
    }
}
