/*
 * Decides how a media chain claim for a verified preparation should proceed, based on the journal
 * record at its upload journal handle. An UploadAccepted record gives NewClaim, but only while it
 * is still at expectedUpdatedAtMillis. A ChainPending record gives ExactRetry. Any other state
 * fails with InvalidTransition.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqliteMediaUploadJournalStore.claimMediaChainMode(
    preparation: WalletKnsVerifiedMediaChainPreparation,
    expectedUpdatedAtMillis: Long,
): WalletKnsSqliteMediaUploadJournalStore.MediaChainClaimMode {
    val entity = requiredRecord(preparation.uploadJournalHandle)
    val payload = decodeAndValidate(entity)
    return when (payload.state) {
        WalletKnsMediaUploadJournalState.UploadAccepted -> {
            // The timestamp works as an optimistic version check: a record changed since the
            // caller read it fails with Conflict instead of being claimed.
            if (entity.updatedAtMillis != expectedUpdatedAtMillis) {
                journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
            }
            payload.validateUploadAcceptedMediaBinding(preparation)
            WalletKnsSqliteMediaUploadJournalStore.MediaChainClaimMode.NewClaim
        }

        WalletKnsMediaUploadJournalState.ChainPending -> {
            payload.validateClaimedMediaBinding(preparation, expectedUpdatedAtMillis)
            WalletKnsSqliteMediaUploadJournalStore.MediaChainClaimMode.ExactRetry
        }

        else -> journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    }
}
