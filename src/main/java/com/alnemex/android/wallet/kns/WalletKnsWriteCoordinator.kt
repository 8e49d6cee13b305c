/*
 * Runs wallet KNS name writes: it authorizes a draft, claims its intent in the execution ledger,
 * prepares signed material and checks that material against the draft before anything is
 * broadcast. A set-primary-domain write goes out as one raw signature. Every other operation goes
 * out as a commit and reveal pair, and the signed reveal is staged in the pending-reveal store
 * first, so its recovery handle can later resume or recover the write. Every public write and
 * recovery path takes the same mutex, so one coordinator handles one write at a time. Each path
 * checks for cancellation one last time, then broadcasts and does its bookkeeping under
 * NonCancellable so those steps run to the end.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.protocol.Hashing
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
 * Constructed with the defaults, coordinators share the process-wide ledger and pending-reveal
 * store from WalletKnsProcessWriteState. Without a transactionStatusChecker, a record still in the
 * Staged state cannot be recovered and fails as AcceptanceUnverified.
 */
class WalletKnsWriteCoordinator(
    private val adapter: WalletKnsOperationAdapter,
    private val primarySubmitter: WalletKnsPrimarySubmitter,
    private val transactionSubmitter: WalletKnsTransactionSubmitter,
    private val routeRefresher: WalletKnsRouteRefresher,
    private val intentExecutionLedger: WalletKnsIntentExecutionLedger = WalletKnsProcessWriteState.intentExecutionLedger,
    internal val pendingRevealRecoveryStore: WalletKnsPendingRevealStore =
        WalletKnsProcessWriteState.pendingRevealRecoveryStore,
    private val transactionStatusChecker: WalletKnsTransactionStatusChecker? = null,
) {
    /**
     * Guards execute, prepareVerifiedMediaChain, resumePendingReveal and recoverPendingWrite. A
     * coroutines Mutex is not reentrant, so code holding it calls the private Locked helpers and
     * never a public entry point.
     */
    private val writeMutex = Mutex()

    /**
     * Delegates to the adapter without taking the mutex, because building a draft broadcasts
     * nothing.
     */
    suspend fun createDraft(
        request: WalletKnsOperationRequest,
        ownerSelection: WalletKnsOwnerSelection,
    ): WalletKnsOperationDraft = adapter.createDraft(request, ownerSelection)

    suspend fun createVerifiedMediaProfileFieldDraft(
        reference: WalletKnsVerifiedMediaReference,
        maxFeeSompi: Long,
    ): WalletKnsOperationDraft = adapter.createVerifiedMediaProfileFieldDraft(reference, maxFeeSompi)

    /**
     * Runs the same authorize, claim, prepare and validate steps as execute, but then stops. It
     * returns a preparation issued for the upload journal handle, holding the signed commit and
     * reveal, and neither stages nor submits them.
     */
    suspend fun prepareVerifiedMediaChain(
        draft: WalletKnsOperationDraft,
        consent: WalletKnsOperationConsent,
        deviceAuthenticationSucceeded: Boolean,
        uploadJournalHandle: String,
        feeMultiplier: Double = 1.0,
    ): WalletKnsVerifiedMediaChainPreparation {
        // Only drafts that carry a verified media reference come here, and the handle must pass
        // isCanonicalMediaChainUuid. Both checks fail fast with InvalidIntent before the mutex is
        // taken.
        if (draft.verifiedMediaReference == null || !isCanonicalMediaChainUuid(uploadJournalHandle)) {
            fail(WalletKnsOperationFailure.InvalidIntent)
        }
        writeMutex.withLock {
            val authorization = adapter.authorize(draft, consent, deviceAuthenticationSucceeded)
            // The intent is claimed with the authorization time before preparing, and this method
            // never releases the claim. If a later step throws, the claim stays recorded.
            intentExecutionLedger.claim(draft.intent, authorization.authorizedAtMillis)
            val prepared = adapter.prepare(draft, authorization, feeMultiplier)
            // A verified media chain needs the commit and reveal form, so a raw-signature
            // preparation fails as TransactionMismatch.
            val commitReveal = prepared as? WalletKnsPreparedOperation.CommitReveal
                ?: fail(WalletKnsOperationFailure.TransactionMismatch)
            // This path relies on the adapter's own checks, not the coordinator's private
            // validatePrepared.
            adapter.validatePrepared(prepared, draft)
            adapter.validateCurrentOwner(draft)
            // withLock is inline, so this return leaves the whole function while the lock is still
            // held and then releases it.
            return WalletKnsVerifiedMediaChainPreparation.issue(
                issuer = WalletKnsVerifiedMediaChainPreparationIssuer,
                uploadJournalHandle = uploadJournalHandle,
                draft = draft,
                signed = commitReveal.signed,
            )
        }
    }

    suspend fun execute(
        draft: WalletKnsOperationDraft,
        consent: WalletKnsOperationConsent,
        deviceAuthenticationSucceeded: Boolean,
        feeMultiplier: Double = 1.0,
    ): WalletKnsWriteReceipt {
        // Verified media drafts are sent to prepareVerifiedMediaChain, so execute rejects them
        // with InvalidIntent.
        if (draft.verifiedMediaReference != null) {
            fail(WalletKnsOperationFailure.InvalidIntent)
        }
        return writeMutex.withLock {
            executeLocked(draft, consent, deviceAuthenticationSucceeded, feeMultiplier)
        }
    }

    suspend fun resumePendingReveal(recoveryHandle: String): WalletKnsWriteReceipt =
        writeMutex.withLock {
            resumePendingRevealLocked(recoveryHandle)
        }

    suspend fun recoverPendingWrite(recoveryHandle: String): WalletKnsWriteReceipt =
        writeMutex.withLock {
            recoverPendingWriteLocked(recoveryHandle)
        }

    private suspend fun executeLocked(
        draft: WalletKnsOperationDraft,
        consent: WalletKnsOperationConsent,
        deviceAuthenticationSucceeded: Boolean,
        feeMultiplier: Double,
    ): WalletKnsWriteReceipt {
        // The order matters. Authorization comes first, then the ledger claim, preparation,
        // validation, and finally the owner check, so the owner is confirmed just before the write
        // is dispatched by its prepared kind.
        val authorization = adapter.authorize(
            draft = draft,
            consent = consent,
            deviceAuthenticationSucceeded = deviceAuthenticationSucceeded,
        )
        intentExecutionLedger.claim(draft.intent, authorization.authorizedAtMillis)
        val prepared = adapter.prepare(draft, authorization, feeMultiplier)
        // Uses the coordinator's stricter validatePrepared, which checks routes, hashes and the
        // format of transaction ids.
        validatePrepared(prepared, draft)
        adapter.validateCurrentOwner(draft)

        return when (prepared) {
            is WalletKnsPreparedOperation.RawSignature -> executePrimary(draft, prepared)
            is WalletKnsPreparedOperation.CommitReveal -> executeCommitReveal(draft, prepared)
        }
    }

    private suspend fun executePrimary(
        draft: WalletKnsOperationDraft,
        prepared: WalletKnsPreparedOperation.RawSignature,
    ): WalletKnsWriteReceipt {
        // This is the last point where cancellation can stop the write. Once submission starts,
        // the submit, refresh and receipt run to the end.
        currentCoroutineContext().ensureActive()
        return withContext(NonCancellable) {
            val accepted = primarySubmitter.setPrimaryDomain(
                signMessage = prepared.signed.rawMessage,
                signature = prepared.signed.signatureHex,
                network = prepared.signed.route.network,
            )
            // If the submitter rejects the update, this throws inside NonCancellable, so no
            // refresh runs and no receipt is built.
            if (!accepted) fail(WalletKnsOperationFailure.TransactionMismatch)
            refreshBestEffort(draft.intent.ownerRoute)
            receipt(draft, WalletKnsWriteOutcome.PrimaryDomainUpdated)
        }
    }

    private suspend fun executeCommitReveal(
        draft: WalletKnsOperationDraft,
        prepared: WalletKnsPreparedOperation.CommitReveal,
    ): WalletKnsWriteReceipt {
        // Both transaction ids must already be 64 lowercase hex characters. The reveal id is only
        // checked here, and its value is discarded, so a malformed id throws before anything is
        // staged.
        val commitTransactionId = prepared.signed.signedCommit.transactionIdHex.canonicalLocalTransactionId()
        prepared.signed.signedReveal.transactionIdHex.canonicalLocalTransactionId()
        // The reveal is staged before the commit is broadcast, so a record with a recovery handle
        // exists even if the process stops partway through the flow.
        val recoveryHandle = pendingRevealRecoveryStore.stage(
            operation = draft.intent.operation,
            route = draft.intent.ownerRoute,
            identitySequence = draft.intent.identitySequence,
            intentSha256 = draft.intent.intentSha256(),
            expectedCommitTransactionId = commitTransactionId,
            signedReveal = prepared.signed.signedReveal,
        )
        try {
            // If the coroutine is already cancelled here, nothing has been broadcast, and the
            // catch below discards the staged record.
            currentCoroutineContext().ensureActive()
            return withContext(NonCancellable) {
                executeCommitRevealFlow(prepared, recoveryHandle, draft)
            }
        } catch (cancellation: CancellationException) {
            // The coroutine is already cancelled, so this cleanup runs under NonCancellable.
            // Without that, a suspending store call could itself throw before the staged record is
            // handed to discardStagedReveal.
            withContext(NonCancellable) { discardStagedReveal(recoveryHandle) }
            throw cancellation
        }
    }

    private suspend fun recoverPendingWriteLocked(
        recoveryHandle: String,
    ): WalletKnsWriteReceipt {
        currentCoroutineContext().ensureActive()
        // The stored record's state decides the path. CommitAccepted reveals right away, Resuming
        // is refused, and Staged first needs proof that the commit was accepted.
        val inspection = pendingRevealRecoveryStore.inspectRecovery(recoveryHandle)
        return when (inspection.state) {
            WalletKnsPendingRevealState.CommitAccepted -> resumePendingRevealLocked(recoveryHandle)
            // A record in Resuming is already claimed by a reveal attempt, so starting a second
            // one fails.
            WalletKnsPendingRevealState.Resuming -> recoveryFail(
                WalletKnsPendingRevealRecoveryFailure.Resuming,
            )
            WalletKnsPendingRevealState.Staged -> {
                // Without a checker, the commit cannot be confirmed. The expected commit id is
                // reported as both the expected and the submitted id.
                val checker = transactionStatusChecker
                    ?: throw commitStatusException(
                        reason = WalletKnsBroadcastFailureReason.AcceptanceUnverified,
                        expectedTransactionId = inspection.expectedCommitTransactionId,
                        submittedTransactionId = inspection.expectedCommitTransactionId,
                        recoveryHandle = recoveryHandle,
                    )
                val status = try {
                    checker.status(
                        transactionId = inspection.expectedCommitTransactionId,
                        network = inspection.route.network,
                    )
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Exception) {
                    throw commitStatusException(
                        reason = WalletKnsBroadcastFailureReason.Transport,
                        expectedTransactionId = inspection.expectedCommitTransactionId,
                        submittedTransactionId = null,
                        recoveryHandle = recoveryHandle,
                        cause = error,
                    )
                }
                // Throws unless the status comes from the checker's trusted consensus evidence on
                // the record's network and names the expected commit.
                val acceptedCommitTransactionId = acceptedStatusTransactionId(
                    status = status,
                    expectedTransactionId = inspection.expectedCommitTransactionId,
                    expectedNetwork = inspection.route.network,
                    expectedEvidenceSource = checker.statusEvidenceSource,
                    recoveryHandle = recoveryHandle,
                )
                // Cancellation is checked one last time before the reveal flow, which then runs to
                // completion.
                currentCoroutineContext().ensureActive()
                withContext(NonCancellable) {
                    // The receipt is built from the stored record because recovery has no draft.
                    recoverPendingWriteFlow(recoveryHandle, acceptedCommitTransactionId)
                }
            }
        }
    }

    private suspend fun resumePendingRevealLocked(
        recoveryHandle: String,
    ): WalletKnsWriteReceipt {
        // beginReveal must return the record in the Resuming state, or validatePendingReveal
        // rejects it. Any failure before the reveal starts hands the record to
        // releaseResumingReveal.
        val pending = pendingRevealRecoveryStore.beginReveal(recoveryHandle)
        try {
            validatePendingReveal(pending)
            currentCoroutineContext().ensureActive()
        } catch (cancellation: CancellationException) {
            withContext(NonCancellable) { releaseResumingReveal(pending) }
            throw cancellation
        } catch (error: Exception) {
            withContext(NonCancellable) { releaseResumingReveal(pending) }
            throw error
        }

        return withContext(NonCancellable) {
            resumePendingRevealReceipt(pending)
        }
    }

    /**
     * Submits the stored reveal against the accepted commit, then removes the record using the
     * reveal id the node confirmed. Any exception, cancellation included, releases the Resuming
     * claim under NonCancellable and is then rethrown.
     */
    internal suspend fun completePendingReveal(
        pending: WalletKnsPendingReveal,
    ): String {
        try {
            validatePendingReveal(pending)
            val revealTransactionId = submitAndValidate(
                transaction = pending.signedReveal,
                stage = WalletKnsBroadcastStage.Reveal,
                acceptedCommitTransactionId = pending.acceptedCommitTransactionId,
                recoveryHandle = pending.recoveryHandle,
            )
            pendingRevealRecoveryStore.removeAfterAcceptedReveal(
                recoveryHandle = pending.recoveryHandle,
                transactionId = revealTransactionId,
            )
            return revealTransactionId
        } catch (cancellation: CancellationException) {
            withContext(NonCancellable) { releaseResumingPending(pending) }
            throw cancellation
        } catch (error: Exception) {
            withContext(NonCancellable) { releaseResumingPending(pending) }
            throw error
        }
    }

    private fun validatePendingReveal(
        pending: WalletKnsPendingReveal,
    ) {
        // Only a record in the Resuming state whose stored identifiers all agree may be revealed.
        if (pending.signedReveal.transactionIdHex.canonicalLocalTransactionId() !=
            pending.expectedRevealTransactionId ||
            !pending.signedReveal.allowOrphan ||
            pending.acceptedCommitTransactionId != pending.expectedCommitTransactionId ||
            pending.state != WalletKnsPendingRevealState.Resuming
        ) {
            // A record that fails any of these checks is reported as CorruptRecord, whatever the
            // mismatch was.
            recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
        }
    }

    /**
     * Returns the reveal or commit id only after the node's answer matches the locally computed id
     * and carries authoritative acceptance evidence. A malformed local id throws an operation
     * failure before anything is submitted.
     */
    internal suspend fun submitAndValidate(
        transaction: NativeSignedContextualMessageTransaction,
        stage: WalletKnsBroadcastStage,
        acceptedCommitTransactionId: String?,
        recoveryHandle: String,
    ): String {
        val localTransactionId = transaction.transactionIdHex.canonicalLocalTransactionId()
        val result = try {
            // Any exception from the submitter becomes a Transport failure, with no submitted id
            // and the original error kept as the cause.
            transactionSubmitter.submitTransaction(transaction)
        } catch (error: Exception) {
            throw broadcastException(
                stage = stage,
                reason = WalletKnsBroadcastFailureReason.Transport,
                expectedTransactionId = localTransactionId,
                submittedTransactionId = null,
                acceptedCommitTransactionId = acceptedCommitTransactionId,
                recoveryHandle = recoveryHandle,
                cause = error,
            )
        }
        // The node's id is trimmed and lowercased before it is compared. For example, "  ABCD…"
        // with 64 hex digits matches a local "abcd…". A null or non-hex id becomes
        // MalformedResponse.
        val submittedTransactionId = normalizedSubmittedTransactionId(result.transactionId)
            ?: throw broadcastException(
                stage = stage,
                reason = WalletKnsBroadcastFailureReason.MalformedResponse,
                expectedTransactionId = localTransactionId,
                submittedTransactionId = null,
                acceptedCommitTransactionId = acceptedCommitTransactionId,
                recoveryHandle = recoveryHandle,
            )
        if (submittedTransactionId != localTransactionId) {
            throw broadcastException(
                stage = stage,
                reason = WalletKnsBroadcastFailureReason.TransactionMismatch,
                expectedTransactionId = localTransactionId,
                submittedTransactionId = submittedTransactionId,
                acceptedCommitTransactionId = acceptedCommitTransactionId,
                recoveryHandle = recoveryHandle,
            )
        }
        // Even an id that matches is rejected unless the acceptance evidence is authoritative.
        if (!result.acceptanceEvidence.isAuthoritative) {
            throw broadcastException(
                stage = stage,
                reason = WalletKnsBroadcastFailureReason.AcceptanceUnverified,
                expectedTransactionId = localTransactionId,
                submittedTransactionId = submittedTransactionId,
                acceptedCommitTransactionId = acceptedCommitTransactionId,
                recoveryHandle = recoveryHandle,
            )
        }
        return submittedTransactionId
    }

    /**
     * The checks run in a fixed order: where the evidence came from, then whether it is
     * authoritative, then the id's format, then the id's value. The first two failures still
     * report the normalized id from the status, if there is one.
     */
    private fun acceptedStatusTransactionId(
        status: WalletKnsTransactionStatusResult,
        expectedTransactionId: String,
        expectedNetwork: CoreNetwork,
        expectedEvidenceSource: WalletKnsEvidenceSource,
        recoveryHandle: String,
    ): String {
        if (
            status.network != expectedNetwork ||
            status.evidenceSource != expectedEvidenceSource ||
            status.evidenceSource.network != expectedNetwork ||
            status.evidenceSource.purpose != WalletKnsEvidencePurpose.ConsensusStatus ||
            !status.evidenceSource.isTrusted
        ) {
            throw commitStatusException(
                reason = WalletKnsBroadcastFailureReason.AcceptanceUnverified,
                expectedTransactionId = expectedTransactionId,
                submittedTransactionId = normalizedSubmittedTransactionId(status.transactionId),
                recoveryHandle = recoveryHandle,
            )
        }
        if (!status.evidence.isAuthoritativeAcceptance) {
            throw commitStatusException(
                reason = WalletKnsBroadcastFailureReason.AcceptanceUnverified,
                expectedTransactionId = expectedTransactionId,
                submittedTransactionId = normalizedSubmittedTransactionId(status.transactionId),
                recoveryHandle = recoveryHandle,
            )
        }
        val submittedTransactionId = normalizedSubmittedTransactionId(status.transactionId)
            ?: throw commitStatusException(
                reason = WalletKnsBroadcastFailureReason.MalformedResponse,
                expectedTransactionId = expectedTransactionId,
                submittedTransactionId = null,
                recoveryHandle = recoveryHandle,
            )
        if (submittedTransactionId != expectedTransactionId) {
            throw commitStatusException(
                reason = WalletKnsBroadcastFailureReason.TransactionMismatch,
                expectedTransactionId = expectedTransactionId,
                submittedTransactionId = submittedTransactionId,
                recoveryHandle = recoveryHandle,
            )
        }
        return submittedTransactionId
    }

    /**
     * Failures at the commit stage never carry an accepted commit id, because no commit has been
     * confirmed when these are raised.
     */
    private fun commitStatusException(
        reason: WalletKnsBroadcastFailureReason,
        expectedTransactionId: String,
        submittedTransactionId: String?,
        recoveryHandle: String,
        cause: Throwable? = null,
    ): WalletKnsBroadcastException = broadcastException(
        stage = WalletKnsBroadcastStage.Commit,
        reason = reason,
        expectedTransactionId = expectedTransactionId,
        submittedTransactionId = submittedTransactionId,
        acceptedCommitTransactionId = null,
        recoveryHandle = recoveryHandle,
        cause = cause,
    )

    /**
     * Called after a primary-domain write has been accepted.
     */
    internal suspend fun refreshBestEffort(route: WalletAddressRoute) {
        try {
            routeRefresher.refresh(route)
        } catch (_: Exception) {
            // Best effort: a failed refresh does not fail the completed write.
        }
    }

    /**
     * The intent hash is computed again from the draft, so the receipt reflects the intent as it
     * is now.
     */
    internal fun receipt(
        draft: WalletKnsOperationDraft,
        outcome: WalletKnsWriteOutcome,
    ): WalletKnsWriteReceipt = WalletKnsWriteReceipt(
        operation = draft.intent.operation,
        route = draft.intent.ownerRoute,
        identitySequence = draft.intent.identitySequence,
        intentSha256 = draft.intent.intentSha256(),
        outcome = outcome,
    )

    /**
     * First, the intent's owner route, funding route, network and identity sequence must all match
     * the resolved owner binding, or the write fails as SignerStateChanged. The checks after that
     * depend on the prepared kind.
     */
    private fun validatePrepared(
        prepared: WalletKnsPreparedOperation,
        draft: WalletKnsOperationDraft,
    ) {
        val route = draft.resolvedOwner.binding.route
        if (
            draft.intent.ownerRoute != route ||
            draft.intent.fundingRoute != route ||
            draft.intent.network != route.network ||
            draft.intent.identitySequence != draft.resolvedOwner.identitySequence
        ) {
            fail(WalletKnsOperationFailure.SignerStateChanged)
        }
        when (prepared) {
            is WalletKnsPreparedOperation.RawSignature -> {
                val signed = prepared.signed
                // A raw signature is allowed only for SetPrimaryDomain. The signed message must
                // equal the draft payload and hash to its payloadSha256, and the signature must be
                // exactly 128 lowercase hex characters.
                if (
                    draft.intent.operation != WalletKnsOperation.SetPrimaryDomain ||
                    signed.intentSha256 != draft.intent.intentSha256() ||
                    signed.route != route ||
                    signed.identitySequence != draft.intent.identitySequence ||
                    signed.rawMessage != draft.payloadJson ||
                    Hashing.sha256Hex(signed.rawMessage) != draft.intent.payloadSha256 ||
                    !signed.signatureHex.isCanonicalLowerHex(128)
                ) fail(WalletKnsOperationFailure.TransactionMismatch)
            }
            is WalletKnsPreparedOperation.CommitReveal -> {
                val signed = prepared.signed
                val expectedRevealTarget = WalletKnsRevealTargetPolicy.resolve(draft.intent, route)
                // Commit and reveal is used for every operation other than SetPrimaryDomain. The
                // commit must have allowOrphan off and the reveal must have it on, and the reveal
                // target must match WalletKnsRevealTargetPolicy.
                if (
                    draft.intent.operation == WalletKnsOperation.SetPrimaryDomain ||
                    signed.intentSha256 != draft.intent.intentSha256() ||
                    signed.route != route ||
                    signed.identitySequence != draft.intent.identitySequence ||
                    signed.revealTargetAddress != expectedRevealTarget ||
                    signed.signedCommit.allowOrphan ||
                    !signed.signedReveal.allowOrphan
                ) fail(WalletKnsOperationFailure.TransactionMismatch)
                // These calls only check the format of both ids. A bad id throws, and the returned
                // values are ignored.
                signed.signedCommit.transactionIdHex.canonicalLocalTransactionId()
                signed.signedReveal.transactionIdHex.canonicalLocalTransactionId()
            }
        }
    }

    /**
     * Unlike normalizedSubmittedTransactionId, this neither trims nor lowercases. A null value,
     * uppercase letters or the wrong length all fail as TransactionMismatch.
     */
    private fun String?.canonicalLocalTransactionId(): String =
        if (this != null && this == lowercase(Locale.US) && isCanonicalLowerHex(64)) {
            this
        } else {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }

    private fun normalizedSubmittedTransactionId(value: String?): String? {
        // A null input gives null and not a failure, so callers decide which failure to report.
        val normalized = value?.trim()?.lowercase(Locale.US) ?: return null
        return normalized.takeIf { it.isCanonicalLowerHex(64) }
    }

    /**
     * The length must match exactly, and only 0-9 and a-f are allowed. For example, a 64-character
     * id with one "A" in it fails.
     */
    private fun String.isCanonicalLowerHex(expectedCharacters: Int): Boolean =
        length == expectedCharacters && all { it in '0'..'9' || it in 'a'..'f' }
}
