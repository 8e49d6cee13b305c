/*
 * Completes a media chain execution from a reveal completion authorization and returns a receipt.
 * A ChainPending record is checked against the authorization, moved to schema version 3 with
 * ticket and completion timestamps, and written as Completed. A record that is already Completed
 * is checked in completed mode, and its stored payload is reissued as a receipt. Any other state
 * fails with InvalidTransition.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqliteMediaUploadJournalStore.completeMediaChainExecution(
    authorization: WalletKnsMediaChainRevealCompletionAuthorization,
    now: Long,
): WalletKnsMediaChainCompletionReceipt {
    val entity = requiredRecord(authorization.uploadJournalHandle)
    val payload = decodeAndValidate(entity)
    return when (payload.state) {
        WalletKnsMediaUploadJournalState.ChainPending -> {
            validateMediaChainRevealCompletionAuthorization(
                authorization = authorization,
                metadata = entity.clearMetadata(),
                payload = payload,
                completed = false,
            )
            // transitionTime derives the completion time from now and the record's current
            // updatedAtMillis. That value goes into the payload, while transitionExact receives
            // now itself.
            val completedAtMillis = transitionTime(now, entity.updatedAtMillis)
            val desired = payload.copy(
                schemaVersion = 3,
                chainTicketUpdatedAtMillis = authorization.journalUpdatedAtMillis,
                chainCompletionUpdatedAtMillis = completedAtMillis,
            )
            val metadata = transitionExact(
                entity = entity,
                payload = desired,
                newState = WalletKnsMediaUploadJournalState.Completed,
                atMillis = now,
            )
            issueMediaChainCompletionReceipt(
                metadata = metadata,
                payload = desired.copy(
                    state = WalletKnsMediaUploadJournalState.Completed,
                    nextAttemptAtMillis = metadata.nextAttemptAtMillis,
                    retainedUntilMillis = metadata.retainedUntilMillis,
                    createdAtMillis = metadata.createdAtMillis,
                    updatedAtMillis = metadata.updatedAtMillis,
                ),
            )
        }

        WalletKnsMediaUploadJournalState.Completed -> {
            validateMediaChainRevealCompletionAuthorization(
                authorization = authorization,
                metadata = entity.clearMetadata(),
                payload = payload,
                completed = true,
            )
            // Nothing is written on this path, so a repeated completion call gets a receipt built
            // from the already stored metadata and payload.
            issueMediaChainCompletionReceipt(entity.clearMetadata(), payload)
        }

        else -> journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    }
}
