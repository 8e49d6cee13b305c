package com.alnemex.android.wallet.kns

import androidx.room.withTransaction

/**
 * Room-backed journal store. Every mutation reads the row, validates the decoded payload and then
 * writes with a conditional update inside one transaction. close() closes the database.
 */
class WalletKnsSqliteMediaUploadJournalStore internal constructor(
    private val database: WalletKnsMediaUploadJournalDatabase
) : WalletKnsMediaUploadJournalStore, WalletKnsMediaDownloadTicketIssuer, AutoCloseable {

    override suspend fun acknowledgeMediaChainCleanup(
        receipt: WalletKnsMediaChainCleanupReceipt
    ): WalletKnsMediaUploadJournalStatus {
        // A provenance check that throws counts as invalid input. It runs before maintenance or
        // any transaction, so a receipt without provenance never reaches the database.
        if (!runCatching { receipt.hasValidProvenance() }.getOrDefault(false)) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
        ensureStartupMaintenance()
        // Taken once outside the transaction, so the future-time check and the new update time use
        // the same instant.
        val now = validatedNow()
        return database.withTransaction {
            val record = requiredRecord(receipt.uploadJournalHandle)
            // The receipt must name the exact snapshot it was issued against. Any write since then
            // changes the hash or update time and makes it stale.
            if (record.payloadSha256 != receipt.uploadJournalPayloadSha256) {
                journalFail(WalletKnsMediaUploadJournalFailure.StaleSnapshot)
            }
            if (record.updatedAtMillis != receipt.uploadJournalUpdatedAtMillis) {
                journalFail(WalletKnsMediaUploadJournalFailure.StaleSnapshot)
            }
            val payload = decodeAndValidate(record)
            // Only an abandoned chain with no pending disposition can be acknowledged.
            if (payload.state != WalletKnsMediaUploadJournalState.ChainAbandoned ||
                payload.disposition != WalletKnsMediaUploadJournalDisposition.None
            ) {
                journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
            }
            // Every field the receipt carries must equal the stored payload. A cleanup completion
            // time later than now is treated as stale, so a receipt cannot claim a cleanup the
            // local clock has not reached.
            if (payload.handle != receipt.uploadJournalHandle ||
                payload.assetId != receipt.assetId ||
                payload.descriptorSha256 != receipt.descriptorSha256 ||
                payload.providerProofSha256 != receipt.providerProofSha256 ||
                payload.ownerRoute != receipt.ownerRoute ||
                payload.identitySequence != receipt.identitySequence ||
                payload.profileFieldKey != receipt.profileFieldKey ||
                payload.immutableMediaUrl != receipt.immutableMediaUrl ||
                payload.uploadJournalHandle != receipt.uploadJournalHandle ||
                payload.uploadJournalPayloadSha256 != receipt.uploadJournalPayloadSha256 ||
                payload.uploadJournalSchemaVersion != receipt.uploadJournalSchemaVersion ||
                payload.cleanupCompletedAtMillis > now
            ) {
                journalFail(WalletKnsMediaUploadJournalFailure.StaleSnapshot)
            }
            payload.acknowledgeChainCleanup(receipt)
            // The old hash is not carried into the replacement. Its fingerprint comes from
            // withPayloadFingerprint, so it matches the new state, empty chain asset list and new
            // update time.
            record.copy(
                state = WalletKnsMediaUploadJournalState.Acknowledged.wireValue,
                disposition = WalletKnsMediaUploadJournalDisposition.None.wireValue,
                chainAssetIdsJson = "[]",
                chainInventoryValidated = true,
                updatedAtMillis = now,
                payloadSchemaVersion = WALLET_KNS_MEDIA_UPLOAD_JOURNAL_SCHEMA_VERSION,
                payloadSha256 = ""
            ).withPayloadFingerprint().also { replacement ->
                val affectedRecords =
                    updateRecordIfCurrent(
                        handle = record.handle,
                        expectedState = WalletKnsMediaUploadJournalState.ChainAbandoned.wireValue,
                        expectedDisposition = WalletKnsMediaUploadJournalDisposition.None.wireValue,
                        expectedAccountFingerprintSha256 = record.accountFingerprintSha256,
                        expectedActiveClaimGeneration = record.activeClaimGeneration,
                        expectedPayloadSha256 = record.payloadSha256,
                        expectedUpdatedAtMillis = record.updatedAtMillis,
                        replacement = replacement
                    )
                // Exactly one row must change. Zero means another writer changed state,
                // disposition, account fingerprint, claim generation, payload hash or update time
                // after the read, so it is reported as Conflict rather than a stale snapshot.
                if (affectedRecords != 1) {
                    journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
                }
            }
            // The status is built from the payload after acknowledgeChainCleanup, not re-read from
            // the row.
            payload.toStatus()
        }
    }

    override suspend fun cancelSafe(
        handle: String,
        expectedUpdatedAtMillis: Long
    ): WalletKnsMediaUploadJournalStatus {
        ensureStartupMaintenance()
        val now = validatedNow()
        return database.withTransaction {
            val record = requiredRecord(handle)
            if (record.updatedAtMillis != expectedUpdatedAtMillis) {
                journalFail(WalletKnsMediaUploadJournalFailure.StaleSnapshot)
            }
            val payload = decodeAndValidate(record)
            val state = payload.state
            // Cancellation is allowed only before anything reached the chain, that is while staged
            // locally or waiting on the provider.
            val allowed =
                state == WalletKnsMediaUploadJournalState.LocalStaged ||
                    state == WalletKnsMediaUploadJournalState.ProviderPending
            // Disposition must be None in both the decoded payload and the raw row. A row whose
            // column disagrees with its payload is rejected too.
            if (!allowed || payload.disposition != WalletKnsMediaUploadJournalDisposition.None ||
                record.disposition != WalletKnsMediaUploadJournalDisposition.None.wireValue
            ) {
                journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
            }
            payload.cancelSafe(now)
            // All chain claim fields are reset to empty or zero. providerDeleteRequired comes from
            // the payload after cancelSafe, so a provider upload that already happened still gets
            // deleted.
            record.copy(
                state = WalletKnsMediaUploadJournalState.Cancelled.wireValue,
                disposition = WalletKnsMediaUploadJournalDisposition.DeleteEligible.wireValue,
                providerDeleteRequired = payload.providerDeleteRequired,
                restoreEligible = false,
                chainIntentSha256 = "",
                pendingRevealHandle = "",
                chainReservationFingerprintSha256 = "",
                expectedCommitTransactionId = "",
                expectedRevealTransactionId = "",
                chainClaimSourceUpdatedAtMillis = 0,
                pendingRevealObservedAtMillis = 0,
                revealEligibleAtMillis = 0,
                localInventoryRefreshRequested = false,
                chainAssetIdsJson = "[]",
                chainInventoryValidated = false,
                updatedAtMillis = payload.updatedAtMillis,
                payloadSchemaVersion = WALLET_KNS_MEDIA_UPLOAD_JOURNAL_SCHEMA_VERSION,
                payloadSha256 = ""
            ).withPayloadFingerprint().also { replacement ->
                val affectedRecords =
                    updateRecordIfCurrent(
                        handle = record.handle,
                        expectedState = record.state,
                        expectedDisposition = record.disposition,
                        expectedAccountFingerprintSha256 = record.accountFingerprintSha256,
                        expectedActiveClaimGeneration = record.activeClaimGeneration,
                        expectedPayloadSha256 = record.payloadSha256,
                        expectedUpdatedAtMillis = expectedUpdatedAtMillis,
                        replacement = replacement
                    )
                if (affectedRecords != 1) {
                    journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
                }
            }
            payload.toStatus()
        }
    }

    override fun close() {
        database.close()
    }

    private suspend fun recordAccepted(
        handle: String,
        expectedUpdatedAtMillis: Long,
        expectedState: WalletKnsMediaUploadJournalState,
        verifiedReceipt: WalletKnsImageProviderReceiptVerification
    ): WalletKnsMediaUploadJournalStatus {
        ensureStartupMaintenance()
        val now = validatedNow()
        return database.withTransaction {
            val existing = requiredRecord(handle)
            // State and update time are checked on the raw row before decoding, so a stale caller
            // fails with StaleSnapshot and the payload is never decoded.
            if (existing.state != expectedState.wireValue ||
                existing.updatedAtMillis != expectedUpdatedAtMillis
            ) {
                journalFail(WalletKnsMediaUploadJournalFailure.StaleSnapshot)
            }
            val accepted = decodeAndValidate(existing).recordAccepted(verifiedReceipt, now)
            val proof = accepted.verifiedProviderProof()
            // Here the hash comes straight from the accepted payload instead of
            // withPayloadFingerprint. Because every changed column is copied from that payload,
            // the row and hash describe the same state.
            val payloadSha256 = accepted.payloadSha256()
            val replacement = existing.copy(
                state = accepted.state.wireValue,
                disposition = accepted.disposition.wireValue,
                assetId = accepted.assetId,
                kindId = accepted.kind.id,
                ownerRoute = accepted.ownerRoute,
                identitySequence = accepted.identitySequence,
                providerId = accepted.providerId,
                providerOrigin = accepted.providerOrigin,
                providerOriginFingerprintSha256 = proof.providerOriginFingerprintSha256,
                providerOperation = accepted.providerOperation,
                providerIdempotencyId = accepted.providerIdempotencyId,
                providerContractVersion = accepted.providerContractVersion,
                immutableMediaUrl = accepted.immutableMediaUrl,
                providerReceiptId = accepted.providerReceiptId,
                providerReceiptFingerprintSha256 = proof.providerReceiptFingerprintSha256,
                authorizationExpiresAtMillis = accepted.authorizationExpiresAtMillis,
                createdAtMillis = accepted.createdAtMillis,
                updatedAtMillis = accepted.updatedAtMillis,
                acceptedAtMillis = accepted.acceptedAtMillis,
                cleanupDeadlineAtMillis = accepted.cleanupDeadlineAtMillis,
                providerDeleteRequired = accepted.providerDeleteRequired,
                payloadSchemaVersion = WALLET_KNS_MEDIA_UPLOAD_JOURNAL_SCHEMA_VERSION,
                payloadSha256 = payloadSha256
            )
            val affectedRecords =
                updateRecordIfCurrent(
                    handle = existing.handle,
                    expectedState = expectedState.wireValue,
                    expectedDisposition = WalletKnsMediaUploadJournalDisposition.None.wireValue,
                    expectedAccountFingerprintSha256 = existing.accountFingerprintSha256,
                    expectedActiveClaimGeneration = existing.activeClaimGeneration,
                    expectedPayloadSha256 = existing.payloadSha256,
                    expectedUpdatedAtMillis = expectedUpdatedAtMillis,
                    replacement = replacement
                )
            if (affectedRecords != 1) {
                journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
            }
            accepted.toStatus()
        }
    }

    private suspend fun recoverExactMediaChainTicket(
        reservation: WalletKnsPersistedMediaChainReservation,
        expectedSourceUpdatedAtMillis: Long?
    ): WalletKnsMediaChainExecutionTicket {
        validatePersistedReservation(reservation)
        return database.withTransaction {
            val existing = requiredRecord(reservation.uploadJournalHandle)
            val claimed = decodeAndValidate(existing)
            if (claimed.state != WalletKnsMediaUploadJournalState.ChainPending) {
                journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
            }
            // A ChainPending record without a claim source time cannot be bound to a reservation,
            // so it is treated as corrupt rather than as a transition error.
            val sourceUpdatedAtMillis = claimed.chainClaimSourceUpdatedAtMillis
                ?: corruptRecord()
            // A null expected time skips this comparison, so recovery can proceed without knowing
            // when the claim was made. A non-null value must match exactly.
            if (expectedSourceUpdatedAtMillis != null &&
                sourceUpdatedAtMillis != expectedSourceUpdatedAtMillis
            ) {
                journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
            }
            claimed.validateClaimedMediaBinding(reservation, sourceUpdatedAtMillis)
            validatePendingReservation(reservation, claimed)
            issueMediaChainTicket(existing.clearMetadata(), claimed, reservation)
        }
    }

    private fun validatePreparation(
        preparation: WalletKnsVerifiedMediaChainPreparation
    ) {
        // A provenance check that throws counts as invalid input.
        if (!runCatching { preparation.hasValidProvenance() }.getOrDefault(false)) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
    }

    private fun validatePersistedReservation(
        reservation: WalletKnsPersistedMediaChainReservation
    ) {
        // The journal handle and recovery handle must be the same. The claimed binding later
        // compares pendingRevealHandle against recoveryHandle.
        if (!runCatching { reservation.hasValidProvenance() }.getOrDefault(false) ||
            reservation.uploadJournalHandle != reservation.recoveryHandle
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
    }

    /**
     * This overload checks the provider receipt too: idempotency id, origin, receipt id, accepted
     * time, and that the verified reference matches this exact profile field update. Any mismatch
     * is InvalidTransition.
     */
    private fun WalletKnsMediaUploadJournalPayload.validateUploadAcceptedMediaBinding(
        preparation: WalletKnsVerifiedMediaChainPreparation
    ) {
        val verified = preparation.verifiedMediaReference
        if (
            handle != preparation.uploadJournalHandle ||
            descriptorSha256 != verified.descriptorSha256 ||
            providerProofSha256 != verified.providerProofSha256 ||
            ownerRoute != preparation.ownerRoute ||
            identitySequence != preparation.identitySequence ||
            descriptor.ownerRoute != preparation.ownerRoute ||
            descriptor.identitySequence != preparation.identitySequence ||
            descriptor.assetId != preparation.assetId ||
            descriptor.kind.profileFieldKey != preparation.profileFieldKey ||
            immutableMediaUrl != preparation.immutableMediaUrl ||
            providerIdempotencyId != verified.providerIdempotencyId ||
            providerOrigin != verified.providerOrigin ||
            providerReceiptId != verified.receiptId ||
            acceptedAtMillis != verified.acceptedAtMillis ||
            !verified.matchesProfileFieldUpdate(
                ownerRoute = preparation.ownerRoute,
                identitySequence = preparation.identitySequence,
                assetId = preparation.assetId,
                profileFieldKey = preparation.profileFieldKey,
                immutableMediaUrl = preparation.immutableMediaUrl
            )
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
    }

    /**
     * A different claim source time means another claim replaced this one, so it is reported as
     * Conflict. Chain intent and transaction id mismatches are InvalidTransition.
     */
    private fun WalletKnsMediaUploadJournalPayload.validateClaimedMediaBinding(
        preparation: WalletKnsVerifiedMediaChainPreparation,
        expectedSourceUpdatedAtMillis: Long
    ) {
        validateUploadAcceptedMediaBinding(preparation)
        if (chainClaimSourceUpdatedAtMillis != expectedSourceUpdatedAtMillis) {
            journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
        }
        if (
            chainIntentSha256 != preparation.chainIntentSha256 ||
            pendingRevealHandle != preparation.uploadJournalHandle ||
            chainReservationFingerprintSha256 != preparation.reservationFingerprint ||
            expectedCommitTransactionId != preparation.expectedCommitTransactionId ||
            expectedRevealTransactionId != preparation.expectedRevealTransactionId
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
    }

    /**
     * This overload re-checks reservation provenance first. It compares only descriptor, route,
     * sequence, asset, field and URL, because a persisted reservation carries no provider receipt
     * fields.
     */
    private fun WalletKnsMediaUploadJournalPayload.validateUploadAcceptedMediaBinding(
        reservation: WalletKnsPersistedMediaChainReservation
    ) {
        validatePersistedReservation(reservation)
        if (
            handle != reservation.uploadJournalHandle ||
            descriptorSha256 != reservation.descriptorSha256 ||
            providerProofSha256 != reservation.providerProofSha256 ||
            ownerRoute != reservation.route ||
            identitySequence != reservation.identitySequence ||
            descriptor.ownerRoute != reservation.route ||
            descriptor.identitySequence != reservation.identitySequence ||
            descriptor.assetId != reservation.assetId ||
            descriptor.kind.profileFieldKey != reservation.profileFieldKey ||
            immutableMediaUrl != reservation.immutableMediaUrl
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
    }

    private fun WalletKnsMediaUploadJournalPayload.validateClaimedMediaBinding(
        reservation: WalletKnsPersistedMediaChainReservation,
        expectedSourceUpdatedAtMillis: Long
    ) {
        validateUploadAcceptedMediaBinding(reservation)
        if (chainClaimSourceUpdatedAtMillis != expectedSourceUpdatedAtMillis) {
            journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
        }
        if (
            chainIntentSha256 != reservation.chainIntentSha256 ||
            pendingRevealHandle != reservation.recoveryHandle ||
            chainReservationFingerprintSha256 != reservation.reservationFingerprintSha256 ||
            expectedCommitTransactionId != reservation.expectedCommitTransactionId ||
            expectedRevealTransactionId != reservation.expectedRevealTransactionId
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
    }
}
