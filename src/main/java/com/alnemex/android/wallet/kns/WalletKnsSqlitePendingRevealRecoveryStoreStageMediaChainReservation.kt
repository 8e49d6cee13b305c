/*
 * Stages a media-chain reservation for an upload journal handle, idempotently. An existing row
 * must decode to the same media stage, and then its reservation is returned. Otherwise expired
 * rows are pruned, capacity is checked, and a validated Staged payload with matching clear
 * metadata is inserted.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeSignedContextualMessageTransaction

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.stageMediaChainReservation(
    uploadJournalHandle: String,
    stagedAtMillis: Long,
    preparation: WalletKnsVerifiedMediaChainPreparation,
    expectedCommitTransactionId: String,
    expectedRevealTransactionId: String,
    signedReveal: NativeSignedContextualMessageTransaction,
    reservation: WalletKnsPendingRevealMediaChainReservation,
): WalletKnsPersistedMediaChainReservation {
    // Called first, before the lookup, so it also covers the idempotent return path.
    rejectOversizedEncryptedPayloads()
    // An existing row for this journal handle must describe exactly the same media stage.
    dao.record(uploadJournalHandle)?.let { existing ->
        val decoded = decodeAndValidate(existing)
        // A row with the same handle that describes a different stage goes to corruptRecord()
        // instead of being replaced.
        if (!decoded.matchesExactMediaStage(preparation)) corruptRecord()
        return decoded.persistedMediaChainReservation()
    }
    // Pruning runs before the count, so expired rows that it removes free capacity.
    pruneExpiredAuthenticated(stagedAtMillis)
    // With a limit of 8 and 8 stored rows, a ninth handle reports Capacity.
    if (dao.count() >= maximumPendingReveals) {
        recoveryFail(WalletKnsPendingRevealRecoveryFailure.Capacity)
    }
    val clearMetadata = WalletKnsPendingRevealClearMetadata(
        recoveryHandle = uploadJournalHandle,
        state = WalletKnsPendingRevealState.Staged.storageValue,
        recoveryExpiresAtMillis = retentionFrom(stagedAtMillis),
        createdAtMillis = stagedAtMillis,
        updatedAtMillis = stagedAtMillis,
    )
    val payload = WalletKnsPendingRevealPayload(
        schemaVersion = 2,
        recoveryHandle = uploadJournalHandle,
        state = WalletKnsPendingRevealState.Staged,
        retentionMillis = 86_400_000L,
        recoveryExpiresAtMillis = clearMetadata.recoveryExpiresAtMillis,
        createdAtMillis = clearMetadata.createdAtMillis,
        updatedAtMillis = clearMetadata.updatedAtMillis,
        operation = WalletKnsOperation.ProfileFieldUpdate,
        route = preparation.ownerRoute,
        identitySequence = preparation.identitySequence,
        intentSha256 = preparation.chainIntentSha256,
        expectedCommitTransactionId = expectedCommitTransactionId,
        expectedRevealTransactionId = expectedRevealTransactionId,
        signedReveal = signedReveal,
        acceptedCommitTransactionId = null,
        mediaChainReservation = reservation,
    )
    // Validation runs before the insert, so a failure thrown here leaves no row.
    validatePayload(payload, clearMetadata)
    val entity = entity(clearMetadata, payload)
    dao.insert(entity)
    return payload.persistedMediaChainReservation()
}
