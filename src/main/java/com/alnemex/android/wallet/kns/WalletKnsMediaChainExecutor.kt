/*
 * Drives a two-transaction commit-then-reveal broadcast for a media upload, starting from the
 * phase persisted in the pending store and ending with a completion receipt in the upload journal
 * and removal of the pending record. execute first passes through WalletKnsMediaChainExecutionGate
 * using a key built from every ticket field, then runs under a per-instance mutex. Within one
 * executor, only one execution or cleanup recovery runs at a time. Each phase re-reads or claims a
 * snapshot and re-validates its recovery route. It advances only on a status that the checker's
 * trusted consensus-status source reports as accepted; an unverified or mismatched answer becomes
 * a WalletKnsBroadcastException. Writes that record an acceptance, complete the journal or clean
 * up run under NonCancellable, so cancellation can stop work between steps but not inside those
 * writes.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.wallet.WalletAddressRoute
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The journal and pending store are internal so package code can reach the same stores that
 * finishCleanup uses. Every acceptance that moves a chain forward comes from the status checker,
 * never from a submit response alone.
 */
class WalletKnsMediaChainExecutor(
    internal val journal: WalletKnsMediaUploadJournalStore,
    internal val pendingStore: WalletKnsSqlitePendingRevealRecoveryStore,
    private val authoritativeTransactionSubmitter: WalletKnsTransactionSubmitter,
    private val authoritativeStatusChecker: WalletKnsTransactionStatusChecker,
    private val recoveryRouteValidator: WalletKnsRecoveryRouteValidator,
    private val routeRefresher: WalletKnsRouteRefresher,
) {
    /**
     * Held by recoverPendingCleanup, and by execute around executeLocked. Mutex is not reentrant,
     * so nothing run under it may call either public method on the same instance, or it will
     * suspend forever.
     */
    private val executionMutex = Mutex()

    /**
     * Finishes cleanup for up to limit completion receipts that the journal still lists as
     * pending, returning one result per receipt in the order the journal returns them.
     * Cancellation is checked only before the read. An exception from one receipt ends the map and
     * propagates, leaving the later receipts for a later call.
     */
    suspend fun recoverPendingCleanup(limit: Int = 32): List<WalletKnsMediaChainExecutionResult> =
        executionMutex.withLock {
            currentCoroutineContext().ensureActive()
            val pending = journal.pendingMediaChainCleanupReceipts(limit)
            withContext(NonCancellable) {
                pending.map { finishCleanup(it) }
            }
        }

    /**
     * Returns the chain result for the ticket, which may be one produced by another caller with an
     * identical coordination key. Once acquire returns null, this caller is registered and must
     * call finish exactly once: with the result on success, or with null from the catch block when
     * anything, including cancellation, throws first.
     */
    suspend fun execute(ticket: WalletKnsMediaChainExecutionTicket): WalletKnsMediaChainExecutionResult {
        val coordinationKey = coordinationKey(ticket)
        var registered = false
        try {
            // A non-null result means another caller already finished the same chain.
            WalletKnsMediaChainExecutionGate.acquire(coordinationKey)?.let {
                // A shared result is still dropped if this caller was cancelled while waiting.
                // registered is false at this point, so the catch block does not call finish.
                currentCoroutineContext().ensureActive()
                return it
            }
            registered = true
            val result = executionMutex.withLock {
                currentCoroutineContext().ensureActive()
                executeLocked(ticket)
            }
            // finish runs in NonCancellable so that a cancelled caller still releases the key.
            // Clearing registered inside the block means the catch will not call finish a second
            // time for this key.
            withContext(NonCancellable) {
                WalletKnsMediaChainExecutionGate.finish(coordinationKey, result)
                registered = false
            }
            return result
        } catch (throwable: Throwable) {
            if (registered) {
                withContext(NonCancellable) {
                    WalletKnsMediaChainExecutionGate.finish(coordinationKey, null)
                }
            }
            throw throwable
        }
    }

    /**
     * A completion receipt already in the journal takes precedence over any persisted phase. A
     * chain whose journal completion was written but whose cleanup did not finish is therefore
     * finished without any network call.
     */
    private suspend fun executeLocked(
        ticket: WalletKnsMediaChainExecutionTicket,
    ): WalletKnsMediaChainExecutionResult {
        pendingCompletion(ticket)?.let { return withContext(NonCancellable) { finishCleanup(it) } }
        currentCoroutineContext().ensureActive()

        // Every branch validates the route of the snapshot it is about to act on, including claim
        // snapshots, which are returned by the store after the claim.
        val snapshot = pendingStore.inspectMediaChainExecution(ticket)
        validateRecoveryRoute(snapshot)
        return when (snapshot.phase) {
            // CommitReady: claim the signed commit, check the claim snapshot's route, broadcast
            // the commit, then confirm it through the status checker before recording anything.
            WalletKnsPersistedMediaChainExecutionPhase.CommitReady -> {
                currentCoroutineContext().ensureActive()
                val claim = pendingStore.claimMediaChainCommit(ticket)
                validateRecoveryRoute(claim.snapshot)
                submit(
                    transaction = claim.signedCommit,
                    expectedTransactionId = ticket.expectedCommitTransactionId,
                    stage = WalletKnsBroadcastStage.Commit,
                    ticket = ticket,
                )
                val commitAcceptance = requireAcceptedStatus(
                    transactionId = ticket.expectedCommitTransactionId,
                    snapshot = claim.snapshot,
                    stage = WalletKnsBroadcastStage.Commit,
                    ticket = ticket,
                )
                // Recording commit acceptance cannot be interrupted by cancellation once the
                // network has confirmed the commit. The returned snapshot must already be
                // RevealReady, or startReveal rejects it.
                val storedReveal = withContext(NonCancellable) {
                    pendingStore.markMediaChainCommitAccepted(
                        ticket = ticket,
                        acceptance = commitAcceptance,
                    )
                }
                startReveal(
                    ticket = ticket,
                    snapshot = storedReveal,
                    commitStatusAlreadyAccepted = true,
                )
            }
            // CommitUnknown: the commit may or may not have reached the network, so it is not
            // rebroadcast. Only an accepted status moves the chain on; NotFound fails with
            // AcceptanceUnverified through requireAcceptedStatus.
            WalletKnsPersistedMediaChainExecutionPhase.CommitUnknown -> {
                val commitAcceptance = requireAcceptedStatus(
                    transactionId = ticket.expectedCommitTransactionId,
                    snapshot = snapshot,
                    stage = WalletKnsBroadcastStage.Commit,
                    ticket = ticket,
                )
                val storedReveal = withContext(NonCancellable) {
                    pendingStore.markMediaChainCommitAccepted(
                        ticket = ticket,
                        acceptance = commitAcceptance,
                    )
                }
                startReveal(
                    ticket = ticket,
                    snapshot = storedReveal,
                    commitStatusAlreadyAccepted = true,
                )
            }
            // A stored RevealReady snapshot passes false, so startReveal re-queries the commit
            // status before claiming the reveal.
            WalletKnsPersistedMediaChainExecutionPhase.RevealReady ->
                startReveal(
                    ticket = ticket,
                    snapshot = snapshot,
                    commitStatusAlreadyAccepted = false,
                )
            // RevealUnknown: ask whether the reveal is known. If it is accepted, complete
            // directly. If the trusted source reports it not found, confirm the commit is still
            // accepted, persist a rearmed reveal using the NotFound capability, and broadcast the
            // reveal again.
            WalletKnsPersistedMediaChainExecutionPhase.RevealUnknown -> {
                when (val decision = statusDecision(
                    transactionId = ticket.expectedRevealTransactionId,
                    snapshot = snapshot,
                    stage = WalletKnsBroadcastStage.Reveal,
                    ticket = ticket,
                )) {
                    is StatusDecision.Accepted -> {
                        completeAcceptedReveal(
                            ticket = ticket,
                            revealAcceptance = decision.acceptance,
                            route = snapshot.route,
                        )
                    }
                    is StatusDecision.NotFound -> {
                        val commitAcceptance = requireAcceptedStatus(
                            transactionId = ticket.expectedCommitTransactionId,
                            snapshot = snapshot,
                            stage = WalletKnsBroadcastStage.Commit,
                            ticket = ticket,
                        )
                        // Cancellation is checked here because the rearm write that follows cannot
                        // be cancelled.
                        currentCoroutineContext().ensureActive()
                        val storedReveal = withContext(NonCancellable) {
                            pendingStore.rearmMediaChainRevealAfterAuthoritativeNotFound(
                                ticket = ticket,
                                revealNotFound = decision.capability,
                                commitAcceptance = commitAcceptance,
                            )
                        }
                        startReveal(
                            ticket = ticket,
                            snapshot = storedReveal,
                            commitStatusAlreadyAccepted = true,
                        )
                    }
                }
            }
        }
    }

    /**
     * Every reveal broadcast passes through here. The snapshot must have valid provenance, be
     * RevealReady and name the ticket's commit as accepted; otherwise Resuming is thrown before
     * any network call. Callers that have just confirmed the commit pass true to skip a second
     * status query.
     */
    private suspend fun startReveal(
        ticket: WalletKnsMediaChainExecutionTicket,
        snapshot: WalletKnsPersistedMediaChainExecutionSnapshot,
        commitStatusAlreadyAccepted: Boolean,
    ): WalletKnsMediaChainExecutionResult {
        if (!snapshot.hasValidProvenance() ||
            snapshot.phase != WalletKnsPersistedMediaChainExecutionPhase.RevealReady ||
            snapshot.acceptedCommitTransactionId != ticket.expectedCommitTransactionId
        ) {
            throw WalletKnsPendingRevealRecoveryException(WalletKnsPendingRevealRecoveryFailure.Resuming)
        }
        validateRecoveryRoute(snapshot)
        if (!commitStatusAlreadyAccepted) {
            requireAcceptedStatus(
                transactionId = ticket.expectedCommitTransactionId,
                snapshot = snapshot,
                stage = WalletKnsBroadcastStage.Commit,
                ticket = ticket,
            )
            // The route is checked again because the commit status query suspended between the
            // first check and the reveal claim.
            validateRecoveryRoute(snapshot)
        }
        currentCoroutineContext().ensureActive()
        val claim = pendingStore.claimMediaChainReveal(ticket)
        return submitClaimedReveal(ticket, claim)
    }

    /**
     * Broadcasts the claimed signed reveal and completes the chain only after the status checker
     * confirms the reveal id. A claim without valid provenance is reported as CorruptRecord rather
     * than as a route change.
     */
    private suspend fun submitClaimedReveal(
        ticket: WalletKnsMediaChainExecutionTicket,
        claim: WalletKnsMediaChainRevealClaim,
    ): WalletKnsMediaChainExecutionResult {
        if (!claim.hasValidProvenance()) {
            throw WalletKnsPendingRevealRecoveryException(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
        }
        validateRecoveryRoute(claim.snapshot)
        submit(
            transaction = claim.signedReveal,
            expectedTransactionId = ticket.expectedRevealTransactionId,
            stage = WalletKnsBroadcastStage.Reveal,
            ticket = ticket,
        )
        val revealAcceptance = requireAcceptedStatus(
            transactionId = ticket.expectedRevealTransactionId,
            snapshot = claim.snapshot,
            stage = WalletKnsBroadcastStage.Reveal,
            ticket = ticket,
        )
        return completeAcceptedReveal(
            ticket = ticket,
            revealAcceptance = revealAcceptance,
            route = claim.snapshot.route,
        )
    }

    /**
     * Turns a verified reveal acceptance into completion: the pending store authorizes it, the
     * journal records it and returns a receipt, and finishCleanup removes the pending record. All
     * three run without cancellation, so a cancelled caller cannot cut them off partway.
     */
    private suspend fun completeAcceptedReveal(
        ticket: WalletKnsMediaChainExecutionTicket,
        revealAcceptance: WalletKnsMediaChainAcceptance,
        route: WalletAddressRoute,
    ): WalletKnsMediaChainExecutionResult {
        val result = withContext(NonCancellable) {
            finishCleanup(
                journal.completeMediaChainExecution(
                    pendingStore.authorizeMediaChainRevealCompletion(ticket, revealAcceptance),
                ),
            )
        }
        // Refreshing the route is best effort; the reveal is already complete.
        try {
            // Any Exception from the refresh is discarded, including a CancellationException,
            // which is an Exception subclass. The computed result is returned either way.
            routeRefresher.refresh(route)
        } catch (_: Exception) {
        }
        return result
    }

    /**
     * Shared final step for recoverPendingCleanup and the completion paths. The pending store
     * removes the chain and returns a cleanup record, which the journal then acknowledges. The
     * result is built only from the receipt, so the same receipt yields the same result whether it
     * comes from a fresh run or from recovery.
     */
    internal suspend fun finishCleanup(
        completion: WalletKnsMediaChainCompletionReceipt,
    ): WalletKnsMediaChainExecutionResult {
        val cleanup = pendingStore.removeMediaChainAfterCompletion(completion)
        journal.acknowledgeMediaChainCleanup(cleanup)
        return WalletKnsMediaChainExecutionResult(
            uploadJournalHandle = completion.uploadJournalHandle,
            commitTransactionId = completion.expectedCommitTransactionId,
            revealTransactionId = completion.acceptedRevealTransactionId,
        )
    }

    /**
     * Returns null when the journal has no receipt for the upload handle. A receipt that exists
     * but differs from the ticket in any of the six compared fields throws InvalidTransition
     * instead of being skipped. For example, a ticket with journalUpdatedAtMillis 1000 against a
     * receipt stamped 2000 cannot reuse that completion.
     */
    private suspend fun pendingCompletion(
        ticket: WalletKnsMediaChainExecutionTicket,
    ): WalletKnsMediaChainCompletionReceipt? {
        val completion = journal.mediaChainCompletionReceipt(ticket.uploadJournalHandle)
            ?: return null
        if (completion.chainTicketUpdatedAtMillis != ticket.journalUpdatedAtMillis ||
            completion.recoveryHandle != ticket.recoveryHandle ||
            completion.chainIntentSha256 != ticket.chainIntentSha256 ||
            completion.reservationFingerprintSha256 != ticket.reservationFingerprintSha256 ||
            completion.expectedCommitTransactionId != ticket.expectedCommitTransactionId ||
            completion.acceptedRevealTransactionId != ticket.expectedRevealTransactionId
        ) {
            throw WalletKnsMediaUploadJournalException(
                WalletKnsMediaUploadJournalFailure.InvalidTransition
            )
        }
        return completion
    }

    /**
     * Broadcasts one signed transaction and returns its id only after checks in a fixed order:
     * transport failure, unparsable id, non-canonical id, wrong id, then non-authoritative
     * acceptance evidence.
     */
    private suspend fun submit(
        transaction: NativeSignedContextualMessageTransaction,
        expectedTransactionId: String,
        stage: WalletKnsBroadcastStage,
        ticket: WalletKnsMediaChainExecutionTicket,
    ): String {
        val result = try {
            authoritativeTransactionSubmitter.submitTransaction(transaction)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            throw failure(
                stage = stage,
                reason = WalletKnsBroadcastFailureReason.Transport,
                expectedTransactionId = expectedTransactionId,
                ticket = ticket,
                cause = error,
            )
        }
        currentCoroutineContext().ensureActive()
        val submitted = normalizedTransactionId(result.transactionId)
            ?: throw failure(
                stage = stage,
                reason = WalletKnsBroadcastFailureReason.MalformedResponse,
                expectedTransactionId = expectedTransactionId,
                ticket = ticket,
            )
        // Rejects ids that pass only after normalizing. A response of 64 uppercase hex characters
        // normalizes to lowercase and so differs from the raw value; it is reported as
        // MalformedResponse, with the normalized id attached, even if it names the expected
        // transaction.
        if (result.transactionId != submitted) {
            throw failure(
                stage = stage,
                reason = WalletKnsBroadcastFailureReason.MalformedResponse,
                expectedTransactionId = expectedTransactionId,
                submittedTransactionId = submitted,
                ticket = ticket,
            )
        }
        if (submitted != expectedTransactionId) {
            throw failure(
                stage = stage,
                reason = WalletKnsBroadcastFailureReason.TransactionMismatch,
                expectedTransactionId = expectedTransactionId,
                submittedTransactionId = submitted,
                ticket = ticket,
            )
        }
        if (!result.acceptanceEvidence.isAuthoritative) {
            throw failure(
                stage = stage,
                reason = WalletKnsBroadcastFailureReason.AcceptanceUnverified,
                expectedTransactionId = expectedTransactionId,
                submittedTransactionId = submitted,
                ticket = ticket,
            )
        }
        return submitted
    }

    /**
     * A NotFound answer is an error here, because the caller needs a positive acceptance to
     * continue; it becomes AcceptanceUnverified with no submitted id.
     */
    private suspend fun requireAcceptedStatus(
        transactionId: String,
        snapshot: WalletKnsPersistedMediaChainExecutionSnapshot,
        stage: WalletKnsBroadcastStage,
        ticket: WalletKnsMediaChainExecutionTicket,
    ): WalletKnsMediaChainAcceptance =
        when (val decision = statusDecision(transactionId, snapshot, stage, ticket)) {
            is StatusDecision.Accepted -> decision.acceptance
            is StatusDecision.NotFound ->
                throw failure(
                    stage = stage,
                    reason = WalletKnsBroadcastFailureReason.AcceptanceUnverified,
                    expectedTransactionId = transactionId,
                    ticket = ticket,
                )
        }

    /**
     * Queries the checker on the snapshot's network and produces a decision only after the answer
     * is tied to that network and to the checker's own trusted consensus-status source. Accepted
     * and NotFound values are issued through their seals, and a null from issuance is treated as
     * unverified.
     */
    private suspend fun statusDecision(
        transactionId: String,
        snapshot: WalletKnsPersistedMediaChainExecutionSnapshot,
        stage: WalletKnsBroadcastStage,
        ticket: WalletKnsMediaChainExecutionTicket,
    ): StatusDecision {
        validateRecoveryRoute(snapshot)
        currentCoroutineContext().ensureActive()
        val requestNetwork = snapshot.route.network
        val result = try {
            authoritativeStatusChecker.status(transactionId, requestNetwork)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            throw failure(
                stage = stage,
                reason = WalletKnsBroadcastFailureReason.Transport,
                expectedTransactionId = transactionId,
                ticket = ticket,
                cause = error,
            )
        }
        currentCoroutineContext().ensureActive()
        // The expected source is read from the checker itself, so a result whose evidence source
        // is not equal to it is rejected even when the network matches.
        val trustedSource = authoritativeStatusChecker.statusEvidenceSource
        if (
            result.network != requestNetwork ||
            result.evidenceSource != trustedSource ||
            result.evidenceSource.network != requestNetwork ||
            result.evidenceSource.purpose != WalletKnsEvidencePurpose.ConsensusStatus ||
            !result.evidenceSource.isTrusted
        ) {
            throw failure(
                stage = stage,
                reason = WalletKnsBroadcastFailureReason.AcceptanceUnverified,
                expectedTransactionId = transactionId,
                submittedTransactionId = normalizedTransactionId(result.transactionId),
                ticket = ticket,
            )
        }
        val submittedTransactionId = normalizedTransactionId(result.transactionId)
        return when (result.evidence) {
            // Unverified evidence is never treated as either found or not found; it always throws.
            WalletKnsTransactionStatusEvidence.Unverified ->
                throw failure(
                    stage = stage,
                    reason = WalletKnsBroadcastFailureReason.AcceptanceUnverified,
                    expectedTransactionId = transactionId,
                    submittedTransactionId = submittedTransactionId,
                    ticket = ticket,
                )
            // NotFound is usable only when it names exactly the queried id in canonical form,
            // checked in the same order as submit applies.
            WalletKnsTransactionStatusEvidence.NotFound -> {
                if (submittedTransactionId == null) {
                    throw failure(
                        stage = stage,
                        reason = WalletKnsBroadcastFailureReason.MalformedResponse,
                        expectedTransactionId = transactionId,
                        ticket = ticket,
                    )
                }
                if (result.transactionId != submittedTransactionId) {
                    throw failure(
                        stage = stage,
                        reason = WalletKnsBroadcastFailureReason.MalformedResponse,
                        expectedTransactionId = transactionId,
                        submittedTransactionId = submittedTransactionId,
                        ticket = ticket,
                    )
                }
                if (submittedTransactionId != transactionId) {
                    throw failure(
                        stage = stage,
                        reason = WalletKnsBroadcastFailureReason.TransactionMismatch,
                        expectedTransactionId = transactionId,
                        submittedTransactionId = submittedTransactionId,
                        ticket = ticket,
                    )
                }
                val capability = WalletKnsMediaChainNotFound.issueFromVerifiedStatus(
                    issuer = WalletKnsMediaChainNotFoundIssuanceSeal,
                    status = result,
                    expectedTransactionId = transactionId,
                    expectedNetwork = requestNetwork,
                    expectedSource = trustedSource,
                )
                    ?: throw failure(
                        stage = stage,
                        reason = WalletKnsBroadcastFailureReason.AcceptanceUnverified,
                        expectedTransactionId = transactionId,
                        submittedTransactionId = submittedTransactionId,
                        ticket = ticket,
                    )
                StatusDecision.NotFound(capability)
            }
            // Mempool acceptance counts the same as consensus acceptance for advancing the chain,
            // provided the id passes the same three checks.
            WalletKnsTransactionStatusEvidence.MempoolAccepted,
            WalletKnsTransactionStatusEvidence.ConsensusAccepted -> {
                if (submittedTransactionId == null) {
                    throw failure(
                        stage = stage,
                        reason = WalletKnsBroadcastFailureReason.MalformedResponse,
                        expectedTransactionId = transactionId,
                        ticket = ticket,
                    )
                }
                if (result.transactionId != submittedTransactionId) {
                    throw failure(
                        stage = stage,
                        reason = WalletKnsBroadcastFailureReason.MalformedResponse,
                        expectedTransactionId = transactionId,
                        submittedTransactionId = submittedTransactionId,
                        ticket = ticket,
                    )
                }
                if (submittedTransactionId != transactionId) {
                    throw failure(
                        stage = stage,
                        reason = WalletKnsBroadcastFailureReason.TransactionMismatch,
                        expectedTransactionId = transactionId,
                        submittedTransactionId = submittedTransactionId,
                        ticket = ticket,
                    )
                }
                val acceptance = WalletKnsMediaChainAcceptance.issueFromVerifiedStatus(
                    issuer = WalletKnsMediaChainAcceptanceIssuanceSeal,
                    status = result,
                    expectedTransactionId = transactionId,
                    expectedNetwork = requestNetwork,
                    expectedSource = trustedSource,
                    )
                    ?: throw failure(
                        stage = stage,
                        reason = WalletKnsBroadcastFailureReason.AcceptanceUnverified,
                        expectedTransactionId = transactionId,
                        submittedTransactionId = submittedTransactionId,
                        ticket = ticket,
                    )
                StatusDecision.Accepted(acceptance)
            }
        }
    }

    /**
     * Runs before each status query and on each snapshot that will be acted on. A snapshot with
     * bad provenance, or whose route the validator no longer ties to the current wallet at the
     * stored identity sequence, stops the chain with RecoveryRouteChanged.
     */
    private suspend fun validateRecoveryRoute(
        snapshot: WalletKnsPersistedMediaChainExecutionSnapshot,
    ) {
        if (!snapshot.hasValidProvenance() ||
            !recoveryRouteValidator.walletV2KnsRecoveryRouteBelongsToCurrentWallet(
                route = snapshot.route,
                identitySequence = snapshot.identitySequence,
            )
        ) {
            throw WalletKnsMediaUploadCoordinatorException(
                WalletKnsMediaUploadCoordinatorFailure.RecoveryRouteChanged
            )
        }
    }

    /**
     * Builds the broadcast exception, always carrying the ticket's recovery handle. The ticket's
     * expected commit id is reported as the accepted commit for Reveal failures and as null for
     * Commit failures.
     */
    private fun failure(
        stage: WalletKnsBroadcastStage,
        reason: WalletKnsBroadcastFailureReason,
        expectedTransactionId: String?,
        submittedTransactionId: String? = null,
        ticket: WalletKnsMediaChainExecutionTicket,
        cause: Throwable? = null,
    ): WalletKnsBroadcastException =
        WalletKnsBroadcastException(
            WalletKnsBroadcastFailure(
                stage = stage,
                reason = reason,
                expectedTransactionId = expectedTransactionId,
                submittedTransactionId = submittedTransactionId,
                acceptedCommitTransactionId =
                    ticket.expectedCommitTransactionId.takeIf {
                        stage == WalletKnsBroadcastStage.Reveal
                    },
                recoveryHandle = ticket.recoveryHandle,
            ),
            cause = cause,
        )

    // Accepts only 64 lowercase hex characters after trimming.
    private fun normalizedTransactionId(value: String?): String? =
        value?.trim()?.lowercase(Locale.US)?.takeIf { candidate ->
            candidate.length == 64 && candidate.all { it in '0'..'9' || it in 'a'..'f' }
        }

    /**
     * Joins the store's coordination id and every ticket field with newlines, so two tickets share
     * a gate entry only when all eight parts are equal. A ticket re-issued with
     * journalUpdatedAtMillis 2000 instead of 1000 gets a separate key and cannot receive the
     * other's result.
     */
    private fun coordinationKey(ticket: WalletKnsMediaChainExecutionTicket): String =
        listOf(
            pendingStore.mediaChainExecutionCoordinationId,
            ticket.uploadJournalHandle,
            ticket.journalUpdatedAtMillis.toString(),
            ticket.recoveryHandle,
            ticket.chainIntentSha256,
            ticket.reservationFingerprintSha256,
            ticket.expectedCommitTransactionId,
            ticket.expectedRevealTransactionId,
        ).joinToString(separator = "\n")

    /**
     * Outcome of a status query. Accepted carries the acceptance needed to record or complete a
     * step; NotFound carries the capability the store requires to rearm a reveal.
     */
    internal sealed interface StatusDecision {
        data class Accepted(val acceptance: WalletKnsMediaChainAcceptance) : StatusDecision
        data class NotFound(val capability: WalletKnsMediaChainNotFound) : StatusDecision
    }
}
