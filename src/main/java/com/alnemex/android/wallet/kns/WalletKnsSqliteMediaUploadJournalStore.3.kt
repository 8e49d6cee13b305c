package com.alnemex.android.wallet.kns

import androidx.room.withTransaction

public class WalletKnsSqliteMediaUploadJournalStore(
    private val database: WalletKnsMediaUploadJournalDatabase,
) :
    WalletKnsMediaUploadJournalStore,
    WalletKnsMediaDownloadTicketIssuer,
    AutoCloseable {

    /**
     * NewClaim writes a new claim; ExactRetry rebuilds the ticket for a claim already recorded.
     */
    private enum class MediaChainClaimMode { NewClaim, ExactRetry }

    @Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown")
    public suspend fun claimPersistedMediaChainExecution(
        reservation: WalletKnsPersistedMediaChainReservation,
        expectedUpdatedAtMillis: Long,
    ): WalletKnsMediaChainExecutionTicket {
        // Input is checked before startup maintenance, so a bad reservation or a negative
        // timestamp fails without touching the database; zero is accepted.
        validatePersistedReservation(reservation)
        if (expectedUpdatedAtMillis < 0L) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
        ensureStartupMaintenance()
        // The mode is settled in its own transaction so that an exact retry can be answered even
        // when requireNewWork would refuse new claims.
        val mode = database.withTransaction { claimMediaChainMode(reservation, expectedUpdatedAtMillis) }
        if (mode == MediaChainClaimMode.ExactRetry) {
            // Exact replay skips new-work admission.
            return recoverExactMediaChainTicket(reservation, expectedUpdatedAtMillis)
        }
        requireNewWork()
        return try {
            val now = validatedNow()
            database.withTransaction {
                claimMediaChainExecution(reservation, expectedUpdatedAtMillis, now)
            }
        } catch (failure: WalletKnsMediaUploadJournalException) {
            // Only these two failures mean the claim may already be recorded; every other journal
            // failure, including one from validatedNow, is rethrown unchanged.
            if (
                failure.failure == WalletKnsMediaUploadJournalFailure.Conflict ||
                failure.failure == WalletKnsMediaUploadJournalFailure.InvalidTransition
            ) {
                // A conflicting or invalid claim falls back to exact replay.
                recoverExactMediaChainTicket(reservation, expectedUpdatedAtMillis)
            } else {
                throw failure
            }
        }
    }

    public suspend fun recoverMediaChainExecutionTicket(
        uploadJournalHandle: String,
        pendingRevealStore: WalletKnsSqlitePendingRevealRecoveryStore,
    ): WalletKnsMediaChainExecutionTicket {
        ensureStartupMaintenance()
        // The journal transaction runs before the reservation is read from the pending reveal store.
        database.withTransaction {
            recoverMediaChainExecutionTicketTransaction(uploadJournalHandle)
        }
        val reservation =
            pendingRevealStore.inspectMediaChainReservation(uploadJournalHandle)
        validatePersistedReservation(reservation)
        // This path has no caller-supplied timestamp, so null is passed instead of an expected
        // value.
        return recoverExactMediaChainTicket(reservation, expectedSourceUpdatedAtMillis = null)
    }

    @Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown")
    override suspend fun completeMediaChainExecution(
        authorization: WalletKnsMediaChainRevealCompletionAuthorization,
    ): WalletKnsMediaChainCompletionReceipt {
        // Any throwable from the provenance check counts as invalid, so it surfaces as
        // InvalidInput rather than escaping as-is.
        val valid = try {
            authorization.hasValidProvenance()
        } catch (_: Throwable) {
            false
        }
        if (!valid) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
        ensureStartupMaintenance()
        // Completion skips new-work admission.
        val now = validatedNow()
        return database.withTransaction {
            completeMediaChainExecutionTransaction(authorization, now)
        }
    }

    override suspend fun mediaChainCompletionReceipt(
        handle: String,
    ): WalletKnsMediaChainCompletionReceipt {
        ensureStartupMaintenance()
        return database.withTransaction { mediaChainCompletionReceiptTransaction(handle) }
    }

    override suspend fun mediaDownloadTicket(
        handle: String,
        verifiedReceipt: WalletKnsImageProviderReceiptVerification,
    ): WalletKnsMediaDownloadTicket {
        ensureStartupMaintenance()
        // The clock is sampled after startup maintenance and before the transaction starts.
        val now = validatedNow()
        return database.withTransaction {
            mediaDownloadTicketTransaction(handle, verifiedReceipt, now)
        }
    }

    override suspend fun pendingMediaChainCleanupReceipts(
        limit: Int,
    ): List<WalletKnsMediaChainCompletionReceipt> {
        // Zero, negative and values above 32 are rejected before any maintenance or transaction
        // runs.
        if (limit !in 1..32) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
        ensureStartupMaintenance()
        return database.withTransaction {
            pendingMediaChainCleanupReceiptsTransaction(limit)
        }
    }

}
