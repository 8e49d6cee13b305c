package com.alnemex.android.wallet.kns

import androidx.room.withTransaction

class WalletKnsSqliteMediaUploadJournalStore(
    private val database: WalletKnsMediaUploadJournalDatabase,
) : WalletKnsMediaUploadJournalStore, WalletKnsMediaDownloadTicketIssuer, AutoCloseable {

    /**
     * NewClaim stages a fresh reservation, while ExactRetry inspects the one already staged.
     */
    private enum class MediaChainClaimMode {
        NewClaim,
        ExactRetry,
    }

    override suspend fun authorize(
        handle: String,
        expectedUpdatedAtMillis: Long,
        descriptor: WalletKnsMediaDescriptor,
        authorization: WalletKnsMediaAuthorization,
    ): WalletKnsMediaUploadJournalStatus {
        ensureStartupMaintenance()
        requireNewWork()
        // One timestamp serves both the freshness check and the transaction, so the two agree.
        val nowMillis = validatedNow()
        authorization.validateFreshness(descriptor, nowMillis)
        return database.withTransaction {
            authorizeTransaction(handle, expectedUpdatedAtMillis, descriptor, authorization, nowMillis)
        }
    }

    override suspend fun beginUpload(
        handle: String,
        expectedUpdatedAtMillis: Long,
    ): WalletKnsMediaUploadAttempt {
        ensureStartupMaintenance()
        requireNewWork()
        val nowMillis = validatedNow()
        return database.withTransaction {
            beginUploadTransaction(handle, expectedUpdatedAtMillis, nowMillis)
        }
    }

    override suspend fun markUploadOutcomeUnknown(
        handle: String,
        expectedUpdatedAtMillis: Long,
    ): WalletKnsMediaUploadJournalStatus {
        // Unlike authorize and beginUpload, this has no requireNewWork check.
        ensureStartupMaintenance()
        val nowMillis = validatedNow()
        return database.withTransaction {
            markUploadOutcomeUnknownTransaction(handle, expectedUpdatedAtMillis, nowMillis)
        }
    }

    override suspend fun recordUploadAccepted(
        handle: String,
        expectedUpdatedAtMillis: Long,
        verifiedReceipt: WalletKnsImageProviderReceiptVerification,
    ): WalletKnsMediaUploadJournalStatus = recordAccepted(
        handle = handle,
        expectedUpdatedAtMillis = expectedUpdatedAtMillis,
        expectedState = WalletKnsMediaUploadJournalState.Uploading,
        verifiedReceipt = verifiedReceipt,
    )

    override suspend fun reconcileAuthoritativelyAccepted(
        handle: String,
        expectedUpdatedAtMillis: Long,
        verifiedReceipt: WalletKnsImageProviderReceiptVerification,
    ): WalletKnsMediaUploadJournalStatus = recordAccepted(
        handle = handle,
        expectedUpdatedAtMillis = expectedUpdatedAtMillis,
        expectedState = WalletKnsMediaUploadJournalState.UnknownOutcome,
        verifiedReceipt = verifiedReceipt,
    )

    override suspend fun reconcileAuthoritativelyNotAccepted(
        handle: String,
        expectedUpdatedAtMillis: Long,
        accepted: WalletKnsMediaAuthoritativeNotAccepted,
    ): WalletKnsMediaUploadJournalStatus {
        ensureStartupMaintenance()
        validateCanonicalUuid(accepted.authorizationId)
        validateCanonicalUuid(accepted.providerIdempotencyId)
        val nowMillis = validatedNow()
        // A check time below zero or later than now is rejected before any transaction opens.
        if (accepted.checkedAtMillis < 0L || accepted.checkedAtMillis > nowMillis) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
        return database.withTransaction {
            reconcileNotAcceptedTransaction(handle, expectedUpdatedAtMillis, accepted, nowMillis)
        }
    }

    suspend fun claimMediaChainExecution(
        preparation: WalletKnsVerifiedMediaChainPreparation,
        expectedUpdatedAtMillis: Long,
        pendingRevealStore: WalletKnsSqlitePendingRevealRecoveryStore,
    ): WalletKnsMediaChainExecutionTicket {
        // Input checks run before ensureStartupMaintenance, so bad input is rejected first.
        validatePreparation(preparation)
        if (expectedUpdatedAtMillis < 0L) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
        ensureStartupMaintenance()
        // The claim mode is fixed in its own transaction. Staging and the final claim happen after
        // it commits, as separate steps.
        val mode = database.withTransaction {
            claimMediaChainExecutionModeTransaction(preparation, expectedUpdatedAtMillis)
        }
        // An exact retry inspects the already staged reservation instead of staging new work.
        val reservation = if (mode == MediaChainClaimMode.ExactRetry) {
            pendingRevealStore.inspectMediaChainReservation(
                uploadJournalHandle = preparation.uploadJournalHandle,
            )
        } else {
            // Only a new claim needs requireNewWork; an exact retry goes on without that check.
            requireNewWork()
            pendingRevealStore.stageMediaChainReservation(preparation)
        }
        // An inspected reservation and a newly staged one get the same check against this
        // preparation.
        validatePendingReservation(reservation, preparation)
        return claimPersistedMediaChainExecution(
            reservation = reservation,
            expectedUpdatedAtMillis = expectedUpdatedAtMillis,
        )
    }

}
