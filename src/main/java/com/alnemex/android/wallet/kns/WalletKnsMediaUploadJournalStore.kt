/*
 * Declares the suspending contract of a media upload journal. stage takes a request and returns a
 * status. The authorize, upload, outcome, reconcile and cancel calls name a record by handle plus
 * an expected updated-at time, while status, inspect and recoveryCandidates read records back.
 * Media chain completion receipts come from completeMediaChainExecution or a handle lookup, are
 * listed in batches, and are acknowledged with a cleanup receipt.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsMediaUploadJournalStore {
    suspend fun stage(request: WalletKnsMediaUploadStageRequest): WalletKnsMediaUploadJournalStatus
    suspend fun authorize(
        handle: String,
        expectedUpdatedAtMillis: Long,
        descriptor: WalletKnsMediaDescriptor,
        authorization: WalletKnsMediaAuthorization,
    ): WalletKnsMediaUploadJournalStatus
    /**
     * Unlike the other handle-based changes, this one returns an upload attempt rather than a
     * journal status.
     */
    suspend fun beginUpload(
        handle: String,
        expectedUpdatedAtMillis: Long,
    ): WalletKnsMediaUploadAttempt
    suspend fun markUploadOutcomeUnknown(
        handle: String,
        expectedUpdatedAtMillis: Long,
    ): WalletKnsMediaUploadJournalStatus
    suspend fun recordUploadAccepted(
        handle: String,
        expectedUpdatedAtMillis: Long,
        verifiedReceipt: WalletKnsImageProviderReceiptVerification,
    ): WalletKnsMediaUploadJournalStatus
    suspend fun reconcileAuthoritativelyNotAccepted(
        handle: String,
        expectedUpdatedAtMillis: Long,
        result: WalletKnsMediaAuthoritativeNotAccepted,
    ): WalletKnsMediaUploadJournalStatus
    suspend fun reconcileAuthoritativelyAccepted(
        handle: String,
        expectedUpdatedAtMillis: Long,
        verifiedReceipt: WalletKnsImageProviderReceiptVerification,
    ): WalletKnsMediaUploadJournalStatus
    suspend fun status(handle: String): WalletKnsMediaUploadJournalStatus
    suspend fun mediaChainCompletionReceipt(handle: String): WalletKnsMediaChainCompletionReceipt
    /**
     * Batches default to 32 receipts here, and recoveryCandidates also defaults to 32 statuses.
     */
    suspend fun pendingMediaChainCleanupReceipts(limit: Int = 32): List<WalletKnsMediaChainCompletionReceipt>
    suspend fun acknowledgeMediaChainCleanup(
        receipt: WalletKnsMediaChainCleanupReceipt,
    ): WalletKnsMediaUploadJournalStatus
    suspend fun recoveryCandidates(limit: Int = 32): List<WalletKnsMediaUploadJournalStatus>
    suspend fun cancelSafe(
        handle: String,
        expectedUpdatedAtMillis: Long,
    ): WalletKnsMediaUploadJournalStatus
    /**
     * Returns a nullable record, whereas status always declares a non-null status for a handle.
     */
    suspend fun inspect(
        handle: String,
    ): WalletKnsMediaUploadJournalRecord?
    suspend fun completeMediaChainExecution(
        authorization: WalletKnsMediaChainRevealCompletionAuthorization,
    ): WalletKnsMediaChainCompletionReceipt
}
