/*
 * Loads the journal entry for the handle and fails with InvalidTransition unless it decodes to
 * ChainPending. Nothing is returned or changed.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqliteMediaUploadJournalStore.recoverMediaChainExecutionTicket(
    uploadJournalHandle: String,
) {
    val entity = requiredRecord(uploadJournalHandle)
    if (decodeAndValidate(entity).state != WalletKnsMediaUploadJournalState.ChainPending) {
        journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    }
}
