/*
 * Runs one journaled media upload and recovers interrupted ones by journal handle. execute stages
 * a journal entry, then authorizes and signs the media, gets a provider challenge, marks the
 * upload attempt begun, and uploads, recording the result as accepted or pending. recover reads
 * the stored record and, depending on its state, cancels it, marks its outcome unknown, or asks
 * the provider for the upload's status. Journal transitions pass the last seen updatedAtMillis as
 * the expected version, and writes that must finish once begun run under NonCancellable. Both
 * entry points run inside exclusive, which fails at once when the process gate cannot be acquired.
 */
package com.alnemex.android.wallet.kns

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Besides upload and recovery, exposes internal safety transitions (safe cancel, ambiguous-begin
 * reconciliation, unknown-outcome marking) that operate on journal state alone.
 */
internal class WalletKnsMediaUploadCoordinator(
    private val mediaCoordinator: WalletKnsMediaSigningCoordinator,
    internal val journal: WalletKnsMediaUploadJournalStore,
    provider: WalletKnsImageProviderCoordinator,
    private val routeValidator: WalletKnsRecoveryRouteValidator,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    private val uploadProvider: WalletKnsImageProviderCoordinator = provider
    // The provider must also implement the status coordinator, otherwise construction throws
    // ClassCastException; recoverUnknown relies on this second view.
    private val statusProvider: WalletKnsImageProviderStatusCoordinator =
        provider as WalletKnsImageProviderStatusCoordinator

    suspend fun execute(
        prepared: WalletKnsPreparedMedia,
        consent: WalletKnsMediaConsent,
        authorizationId: String,
        providerIdempotencyId: String,
    ): WalletKnsMediaUploadExecutionResult = exclusive {
        // staged holds the record to clean up while no attempt has begun, attempt holds the begun
        // attempt, and committingUpload marks that the begin step was entered; all three go to
        // reconcileUploadAfterFailure so it can tell how far execution got.
        var staged: WalletKnsMediaUploadJournalStatus? = null
        var attempt: WalletKnsMediaUploadAttempt? = null
        var committingUpload = false
        try {
            var status =
                journal.stage(
                    WalletKnsMediaUploadStageRequest(
                        descriptor = prepared.payload.descriptor,
                        providerIdempotencyId = providerIdempotencyId,
                        providerOrigin = uploadProvider.providerOrigin,
                    ),
                )
            staged = status
            // Checks between steps stop a cancelled caller before the next side effect; the thrown
            // CancellationException reaches the catch below with staged already set.
            currentCoroutineContext().ensureActive()
            val authorization =
                mediaCoordinator.authorize(
                    prepared = prepared,
                    consent = consent,
                    authorizationId = authorizationId,
                )
            currentCoroutineContext().ensureActive()
            // The stage result's updatedAtMillis is passed as the expected version, so a record
            // changed elsewhere since staging is not overwritten.
            status =
                journal.authorize(
                    handle = status.handle,
                    expectedUpdatedAtMillis = status.updatedAtMillis,
                    descriptor = prepared.payload.descriptor,
                    authorization = authorization,
                )
            staged = status
            currentCoroutineContext().ensureActive()
            val signing =
                mediaCoordinator.sign(
                    prepared = prepared,
                    authorization = authorization,
                )
            currentCoroutineContext().ensureActive()
            val challenge =
                uploadProvider.requestChallenge(
                    payload = prepared.payload,
                    authorization = authorization,
                    mediaSignature = signing,
                    providerIdempotencyId = providerIdempotencyId,
                    observedAtMillis = nowMillis(),
                )
            currentCoroutineContext().ensureActive()
            // Set before beginUploadAttempt, so a throw from inside it, with attempt still null,
            // is still reported as a begin that may have been stored.
            committingUpload = true
            attempt =
                withContext(NonCancellable) {
                    beginUploadAttempt(status)
                }
            // Once an attempt exists, the record is no longer treated as a plain stage to cancel
            // on failure.
            staged = null
            currentCoroutineContext().ensureActive()
            return@exclusive when (
                val result =
                    uploadProvider.upload(
                        verifiedChallenge = challenge,
                        payload = prepared.payload,
                        authorization = authorization,
                        mediaSignature = signing,
                        providerIdempotencyId = providerIdempotencyId,
                        observedAtMillis = nowMillis(),
                    )
            ) {
                is WalletKnsImageProviderUploadResult.Accepted ->
                    withContext(NonCancellable) {
                        // Recording the accepted result cannot be cancelled, because the provider
                        // has already taken the upload.
                        recordAcceptedUploadExecution(attempt, result)
                    }
                WalletKnsImageProviderUploadResult.Pending ->
                    withContext(NonCancellable) {
                        markPendingUploadExecution(attempt)
                    }
            }
        } catch (error: Throwable) {
            // Catching Throwable also covers CancellationException; reconciliation runs
            // uncancellable and the original error is rethrown unchanged.
            withContext(NonCancellable) {
                reconcileUploadAfterFailure(attempt, committingUpload, staged)
            }
            throw error
        }
    }

    // Example: a record left in Staged is cancelled, one in Uploading is first marked unknown and
    // then checked with the provider, and one in Completed is returned unchanged with no write.
    suspend fun recover(handle: String): WalletKnsMediaUploadRecoveryResult =
        exclusive {
            val record = journal.inspect(handle) ?: coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.InvalidRecoveryRecord)
            validateRecoveryRoute(record = record)
            // The route is validated before any branch, so a record that belongs to another wallet
            // or identity sequence gets no transition at all.
            return@exclusive when (record.status.state) {
                WalletKnsMediaUploadJournalState.Staged,
                WalletKnsMediaUploadJournalState.Authorized ->
                    withContext(NonCancellable) {
                        recoverCancelledUpload(handle, record)
                    }
                WalletKnsMediaUploadJournalState.Uploading -> {
                    withContext(NonCancellable) {
                        recoverOutcomeUnknownUpload(
                            handle = handle,
                            record = record,
                        )
                    }
                    // The record is read again because the previous transition changed its state
                    // and updatedAtMillis, and authorization accepts only UnknownOutcome.
                    recoverUnknown(journal.inspect(handle) ?: coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.InvalidRecoveryRecord))
                }
                WalletKnsMediaUploadJournalState.UnknownOutcome ->
                    recoverUnknown(record)
                // These states already hold a settled or later outcome, so recovery reports them
                // without touching the journal.
                WalletKnsMediaUploadJournalState.UploadAccepted,
                WalletKnsMediaUploadJournalState.ChainPending,
                WalletKnsMediaUploadJournalState.Completed,
                WalletKnsMediaUploadJournalState.Cancelled ->
                    WalletKnsMediaUploadRecoveryResult.Unchanged(record.status)
            }
        }

    private suspend fun recoverUnknown(
        record: WalletKnsMediaUploadJournalRecord,
    ): WalletKnsMediaUploadRecoveryResult {
        // A status query is only meaningful against the provider origin stored when the upload was
        // staged.
        if (record.providerOrigin != statusProvider.providerOrigin) {
            coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.RecoveryProviderChanged)
        }
        val authorization = authorization(record)
        return when (
            val result =
                statusProvider.status(
                    authorization = authorization,
                    journalRecord = record,
                    observedAtMillis = nowMillis(),
                )
        ) {
            is WalletKnsImageProviderStatusResult.Accepted -> {
                // The route is checked again after the suspending provider call and before the
                // journal write that follows.
                validateRecoveryRoute(record = record)
                withContext(NonCancellable) {
                    recoverUnknownUploadAccepted(record, result)
                }
            }
            is WalletKnsImageProviderStatusResult.NotAccepted -> {
                validateRecoveryRoute(record = record)
                withContext(NonCancellable) {
                    WalletKnsMediaUploadCoordinatorRecoverUnknownCancelled(this@WalletKnsMediaUploadCoordinator, record, result)()
                }
            }
            // The provider has no answer yet; the record stays UnknownOutcome so a later recover
            // can ask again.
            WalletKnsImageProviderStatusResult.Pending ->
                WalletKnsMediaUploadRecoveryResult.Pending(record.status)
        }
    }

    private suspend fun validateRecoveryRoute(
        record: WalletKnsMediaUploadJournalRecord,
    ) {
        if (
            !routeValidator.walletV2KnsRecoveryRouteBelongsToCurrentWallet(
                record.ownerRoute,
                record.identitySequence,
            )
        ) {
            coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.RecoveryRouteChanged)
        }
    }

    // Safe cancel with route check. Any failure of cancelSafe, including a version mismatch, is
    // answered by re-reading the status; a record already Cancelled counts as success, anything
    // else becomes SafetyTransitionFailed.
    internal suspend fun ensureSafelyCancelled(
        status: WalletKnsMediaUploadJournalStatus,
    ) {
        val record = journal.inspect(status.handle) ?: coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.InvalidRecoveryRecord)
        val routeValid =
            routeValidator.walletV2KnsRecoveryRouteBelongsToCurrentWallet(
                record.ownerRoute,
                record.identitySequence,
            )
        if (!routeValid) {
            coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.RecoveryRouteChanged)
        }
        try {
            journal.cancelSafe(status.handle, status.updatedAtMillis)
            return
        } catch (_: Throwable) {
            // runCatching turns a failing status read into null, which also ends in
            // SafetyTransitionFailed.
            val current = runCatching { journal.status(status.handle) }.getOrNull()
            if (current?.state == WalletKnsMediaUploadJournalState.Cancelled) {
                return
            }
            coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.SafetyTransitionFailed)
        }
    }

    // Settles a begin-upload step whose outcome is unclear by reading what the journal actually
    // stored: Uploading means the begin landed and is marked unknown, Staged or Authorized means
    // it did not and the record is safely cancelled, UnknownOutcome or UploadAccepted need
    // nothing, and later states fail.
    internal suspend fun reconcileAmbiguousBeginUpload(
        priorStatus: WalletKnsMediaUploadJournalStatus,
    ) {
        val record = journal.inspect(priorStatus.handle) ?: coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.InvalidRecoveryRecord)
        when (record.status.state) {
            WalletKnsMediaUploadJournalState.Uploading ->
                journal.markUploadOutcomeUnknown(
                    handle = record.status.handle,
                    expectedUpdatedAtMillis = record.status.updatedAtMillis,
                )
            WalletKnsMediaUploadJournalState.UnknownOutcome,
            WalletKnsMediaUploadJournalState.UploadAccepted -> Unit
            WalletKnsMediaUploadJournalState.Staged,
            WalletKnsMediaUploadJournalState.Authorized ->
                ensureSafelyCancelled(record.status)
            WalletKnsMediaUploadJournalState.ChainPending,
            WalletKnsMediaUploadJournalState.Completed,
            WalletKnsMediaUploadJournalState.Cancelled ->
                coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.SafetyTransitionFailed)
        }
    }

    // Marks a begun attempt's outcome unknown using the attempt's own version; after an error the
    // stored state decides, and both UnknownOutcome and UploadAccepted are accepted as already
    // settled.
    internal suspend fun ensureUnknownOutcome(attempt: WalletKnsMediaUploadAttempt) {
        try {
            journal.markUploadOutcomeUnknown(
                handle = attempt.status.handle,
                expectedUpdatedAtMillis = attempt.status.updatedAtMillis,
            )
            return
        } catch (_: Throwable) {
            // The transition may have been stored despite the error; check the journal's state.
        }
        val status = runCatching { journal.status(attempt.status.handle) }.getOrNull()
        if (status?.state == WalletKnsMediaUploadJournalState.UnknownOutcome) return
        if (status?.state == WalletKnsMediaUploadJournalState.UploadAccepted) return
        coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.SafetyTransitionFailed)
    }

    // Rebuilds the authorization from the journal record; a missing id, timestamp or expiry, or a
    // state other than UnknownOutcome, is rejected as InvalidRecoveryRecord.
    private fun authorization(record: WalletKnsMediaUploadJournalRecord): WalletKnsMediaAuthorization {
        val authorizationId = record.authorizationId
        if (authorizationId == null) {
            coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.InvalidRecoveryRecord)
        }
        val authorizedAtMillis = record.authorizedAtMillis
        if (authorizedAtMillis == null) {
            coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.InvalidRecoveryRecord)
        }
        val expiresAtMillis = record.authorizationExpiresAtMillis
        if (expiresAtMillis == null) {
            coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.InvalidRecoveryRecord)
        }
        if (record.status.state != WalletKnsMediaUploadJournalState.UnknownOutcome) {
            coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.InvalidRecoveryRecord)
        }
        val authorization =
            WalletKnsMediaAuthorization(
                authorizationId = authorizationId,
                descriptorSha256 = record.descriptorSha256,
                authorizedAtMillis = authorizedAtMillis,
                expiresAtMillis = expiresAtMillis,
            )
        try {
            // Only WalletKnsMediaException is mapped to InvalidRecoveryRecord; other exceptions
            // propagate unchanged.
            authorization.validateStatic(record.descriptor)
        } catch (_: WalletKnsMediaException) {
            coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.InvalidRecoveryRecord)
        }
        return authorization
    }

    // The gate is released only in the finally of a successful acquire; a failed tryAcquire throws
    // before the try, so it never releases a gate held by another operation.
    private suspend fun <T> exclusive(block: suspend () -> T): T {
        if (!WalletKnsMediaUploadProcessGate.tryAcquire()) {
            coordinatorFail(WalletKnsMediaUploadCoordinatorFailure.OperationInProgress)
        }
        return try {
            block()
        } finally {
            WalletKnsMediaUploadProcessGate.release()
        }
    }
}
