package com.alnemex.android.wallet.kns

import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WalletKnsSqliteMediaUploadJournalStore(
    private val database: WalletKnsMediaUploadJournalDatabase
) : WalletKnsMediaUploadJournalStore, WalletKnsMediaDownloadTicketIssuer, AutoCloseable {

    private fun validatePendingReservation(
        reservation: WalletKnsPersistedMediaChainReservation,
        preparation: WalletKnsVerifiedMediaChainPreparation
    ) {
        validatePersistedReservation(reservation)
        // Every hash, identity and expected transaction ID of the reservation must match the
        // verified preparation; any difference rejects the transition.
        val consistent =
            reservation.mediaReferenceSha256 == preparation.verifiedMediaReference.referenceSha256 &&
                reservation.descriptorSha256 == preparation.verifiedMediaReference.descriptorSha256 &&
                reservation.providerProofSha256 == preparation.verifiedMediaReference.providerProofSha256 &&
                reservation.recoveryHandle == preparation.uploadJournalHandle &&
                reservation.route == preparation.ownerRoute &&
                reservation.identitySequence == preparation.identitySequence &&
                reservation.assetId == preparation.assetId &&
                reservation.profileFieldKey == preparation.profileFieldKey &&
                reservation.immutableMediaUrl == preparation.immutableMediaUrl &&
                reservation.chainIntentSha256 == preparation.chainIntentSha256 &&
                reservation.reservationFingerprintSha256 == preparation.reservationFingerprint &&
                reservation.expectedCommitTransactionId == preparation.expectedCommitTransactionId &&
                reservation.expectedRevealTransactionId == preparation.expectedRevealTransactionId
        if (!consistent) journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    }

    private fun validatePendingReservation(
        reservation: WalletKnsPersistedMediaChainReservation,
        payload: WalletKnsMediaUploadJournalPayload
    ) {
        validatePersistedReservation(reservation)
        // The journal handle must equal both the reservation's recovery handle and the payload's
        // pending reveal handle.
        val consistent =
            reservation.recoveryHandle == payload.handle &&
                reservation.recoveryHandle == payload.pendingRevealHandle &&
                reservation.route == payload.ownerRoute &&
                reservation.identitySequence == payload.identitySequence &&
                reservation.chainIntentSha256 == payload.chainIntentSha256 &&
                reservation.reservationFingerprintSha256 == payload.chainReservationFingerprintSha256 &&
                reservation.expectedCommitTransactionId == payload.expectedCommitTransactionId &&
                reservation.expectedRevealTransactionId == payload.expectedRevealTransactionId
        if (!consistent) journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    }

    internal fun issueMediaChainTicket(
        metadata: WalletKnsMediaUploadJournalClearMetadata,
        payload: WalletKnsMediaUploadJournalPayload,
        reservation: WalletKnsPersistedMediaChainReservation
    ): WalletKnsMediaChainExecutionTicket {
        validatePendingReservation(reservation, payload)
        // A ticket is issued only for a ChainPending record whose clear metadata and decoded
        // payload agree; disagreement is reported as a corrupt record rather than a bad
        // transition.
        if (
            payload.state != WalletKnsMediaUploadJournalState.ChainPending ||
            metadata.state != WalletKnsMediaUploadJournalState.ChainPending.storageValue ||
            payload.handle != metadata.handle ||
            payload.updatedAtMillis != metadata.updatedAtMillis
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.CorruptRecord)
        }
        // Any missing chain field in a ChainPending payload means the stored record is
        // inconsistent, so issuance fails instead of producing a partial ticket.
        return WalletKnsMediaChainExecutionTicket.issue(
            WalletKnsMediaChainExecutionTicketIssuanceSeal,
            payload.handle,
            metadata.updatedAtMillis,
            payload.chainClaimSourceUpdatedAtMillis
                ?: corruptRecord(),
            payload.pendingRevealHandle ?: corruptRecord(),
            payload.chainIntentSha256 ?: corruptRecord(),
            payload.chainReservationFingerprintSha256 ?: corruptRecord(),
            payload.expectedCommitTransactionId ?: corruptRecord(),
            payload.expectedRevealTransactionId ?: corruptRecord()
        )
    }

    internal fun validateMediaChainRevealCompletionAuthorization(
        authorization: WalletKnsMediaChainRevealCompletionAuthorization,
        metadata: WalletKnsMediaUploadJournalClearMetadata,
        payload: WalletKnsMediaUploadJournalPayload,
        completed: Boolean
    ) {
        fun validate(): Boolean {
            val expectedStatus = if (completed) {
                WalletKnsMediaUploadJournalState.Completed
            } else {
                WalletKnsMediaUploadJournalState.ChainPending
            }
            // Once completed, the journal's own updatedAtMillis has moved past the ticket, so the
            // ticket's timestamp is the one the authorization must carry; while pending, the live
            // timestamp is used.
            val expectedUpdatedAt = if (completed) {
                payload.chainTicketUpdatedAtMillis
            } else {
                metadata.updatedAtMillis
            }
            // Every chain field must match the authorization exactly; a partial match is treated
            // as a different chain operation.
            val exactIdentity =
                payload.handle == metadata.handle &&
                    metadata.handle == authorization.uploadJournalHandle &&
                    payload.pendingRevealHandle == authorization.recoveryHandle &&
                    payload.chainIntentSha256 == authorization.chainIntentSha256 &&
                    payload.chainReservationFingerprintSha256 == authorization.reservationFingerprintSha256 &&
                    payload.expectedCommitTransactionId == authorization.expectedCommitTransactionId &&
                    payload.expectedRevealTransactionId == authorization.acceptedRevealTransactionId
            val exactLineage =
                payload.chainClaimSourceUpdatedAtMillis == authorization.claimSourceUpdatedAtMillis &&
                    expectedUpdatedAt == authorization.journalUpdatedAtMillis
            return exactIdentity &&
                exactLineage &&
                if (completed) payload.state == expectedStatus else payload.state == expectedStatus
        }
        if (!validate()) journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    }

    internal fun issueMediaChainCompletionReceipt(
        metadata: WalletKnsMediaUploadJournalClearMetadata,
        payload: WalletKnsMediaUploadJournalPayload
    ): WalletKnsMediaChainCompletionReceipt {
        // Metadata and payload must agree on state, handle and updatedAtMillis, so a receipt is
        // never built from a half-updated record.
        if (
            metadata.state != WalletKnsMediaUploadJournalState.Completed.storageValue ||
            payload.state != WalletKnsMediaUploadJournalState.Completed ||
            payload.handle != metadata.handle ||
            payload.updatedAtMillis != metadata.updatedAtMillis
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
        return WalletKnsMediaChainCompletionReceipt.issue(
            WalletKnsMediaChainCompletionReceiptIssuanceSeal,
            payload.handle,
            payload.chainTicketUpdatedAtMillis
                ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
            payload.chainCompletionUpdatedAtMillis
                ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
            payload.pendingRevealHandle
                ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
            payload.chainIntentSha256
                ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
            payload.chainReservationFingerprintSha256
                ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
            payload.expectedCommitTransactionId
                ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
            payload.expectedRevealTransactionId
                ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        )
    }

    internal fun validateMediaChainCleanupReceipt(
        receipt: WalletKnsMediaChainCleanupReceipt,
        metadata: WalletKnsMediaUploadJournalClearMetadata,
        payload: WalletKnsMediaUploadJournalPayload
    ) {
        // Rebuilding the receipt from the stored record also enforces the Completed-state and
        // handle/timestamp checks before any field comparison.
        val expected = issueMediaChainCompletionReceipt(metadata, payload)
        val exact =
            expected.uploadJournalHandle == receipt.uploadJournalHandle &&
                expected.chainTicketUpdatedAtMillis == receipt.chainTicketUpdatedAtMillis &&
                expected.completionUpdatedAtMillis == receipt.completionUpdatedAtMillis &&
                expected.recoveryHandle == receipt.recoveryHandle &&
                expected.chainIntentSha256 == receipt.chainIntentSha256 &&
                expected.reservationFingerprintSha256 == receipt.reservationFingerprintSha256 &&
                expected.expectedCommitTransactionId == receipt.expectedCommitTransactionId &&
                expected.acceptedRevealTransactionId == receipt.acceptedRevealTransactionId
        if (!exact) journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    }

    /**
     * A completed chain entry is protected until cleanup is acknowledged; a set acknowledgement
     * timestamp releases it.
     */
    private fun isProtectedMediaChainCompletion(
        payload: WalletKnsMediaUploadJournalPayload
    ): Boolean = payload.state == WalletKnsMediaUploadJournalState.Completed &&
        payload.chainCompletionUpdatedAtMillis != null &&
        payload.chainCleanupAcknowledgedAtMillis == null

    // Runs the restart recovery transaction at most once per store instance.
    private suspend fun ensureStartupMaintenance() {
        // Fast path without the lock; the volatile flag makes a completed run visible to other
        // threads, so later callers skip the mutex entirely.
        if (restartRecoveryCompleted) return
        restartMutex.withLock {
            // Rechecked under the lock so callers that queued behind the first run do not repeat
            // the recovery.
            if (!restartRecoveryCompleted) {
                val now = validatedNow()
                // Expiry and purge share one transaction, so a failure leaves neither applied.
                database.withTransaction {
                    // Uploading claims last touched before now minus the lease are expired. For
                    // example, with now = 1_000_000 and a lease of 60_000, anything older than
                    // 940_000 is expired.
                    database.walletKnsMediaUploadJournalDao().expireStaleUploading(
                        now - WalletKnsMediaUploadJournalPolicy.UPLOAD_CLAIM_LEASE_MILLIS,
                        now
                    )
                    purgeExpiredEntries()
                }
            }
            // Set only after the transaction returns; if it throws, the flag stays false and the
            // next call retries the recovery.
            restartRecoveryCompleted = true
        }
    }

    internal suspend fun current(
        handle: String,
        expectedUpdatedAtMillis: Long,
        requiredState: WalletKnsMediaUploadJournalState
    ): Pair<WalletKnsMediaUploadJournalEntity, WalletKnsMediaUploadJournalPayload> {
        val entity = requiredRecord(handle)
        // The timestamp check comes before the state check, so a caller holding a stale timestamp
        // gets Conflict even if the state also changed.
        if (entity.updatedAtMillis != expectedUpdatedAtMillis) {
            journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
        }
        if (state(entity.state) != requiredState) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
        return entity to decodeAndValidate(entity)
    }

    private val restartMutex = Mutex()

    @Volatile
    private var restartRecoveryCompleted = false
}
