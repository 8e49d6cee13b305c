/*
 * Makes the same NewClaim or ExactRetry decision as the preparation variant, but keyed by a
 * persisted reservation. It reads and validates the record at the reservation's upload journal
 * handle. A timestamp mismatch on an UploadAccepted record fails with Conflict, and any state
 * other than UploadAccepted or ChainPending fails with InvalidTransition.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqliteMediaUploadJournalStore.claimPersistedMediaChainMode(
    reservation: WalletKnsPersistedMediaChainReservation,
    expectedUpdatedAtMillis: Long,
): WalletKnsSqliteMediaUploadJournalStore.MediaChainClaimMode {
    val entity = requiredRecord(reservation.uploadJournalHandle)
    val payload = decodeAndValidate(entity)
    return when (payload.state) {
        WalletKnsMediaUploadJournalState.UploadAccepted -> {
            if (entity.updatedAtMillis != expectedUpdatedAtMillis) {
                journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
            }
            payload.validateUploadAcceptedMediaBinding(reservation)
            WalletKnsSqliteMediaUploadJournalStore.MediaChainClaimMode.NewClaim
        }

        WalletKnsMediaUploadJournalState.ChainPending -> {
            // For a pending record, expectedUpdatedAtMillis is not compared with the record's
            // current timestamp; it is passed to validateClaimedMediaBinding instead.
            payload.validateClaimedMediaBinding(reservation, expectedUpdatedAtMillis)
            WalletKnsSqliteMediaUploadJournalStore.MediaChainClaimMode.ExactRetry
        }

        else -> journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    }
}
