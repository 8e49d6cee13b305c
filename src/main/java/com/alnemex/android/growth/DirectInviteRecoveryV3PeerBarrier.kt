/*
 * Coordinates the peer barrier of a direct invite recovery record through a fixed sequence:
 * claimant acceptance, local contact materialization, a vault write that marks the barrier
 * release-pending, an external peer release, and a final vault write that enables chat. Each stage
 * is split into a call that touches the local or external port and returns a token, and a
 * following call that reloads vault records and re-checks them. Tokens and evidence pass between
 * calls, and isFactoryProduced is checked wherever the type exposes it. Vault changes are
 * compare-and-swap or compare-and-retain calls conditioned on revisions read in the same call. The
 * live authority handle and the claim gate are re-read around vault and port accesses, and crash
 * observer points bracket each swap, local materialization and external release.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteRawUtf8Verifier
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletGuardIdentity
import kotlin.coroutines.cancellation.CancellationException

/**
 * Dependencies: gates supplies canClaim, authority the current wallet handle and identity, vault
 * loads and conditionally writes records, local reads or writes local contact facts, external
 * performs the peer release, and clock stamps times. The default crashObserver ignores every
 * point. The class holds no mutable state of its own; everything is re-read from these ports per
 * call.
 */
internal class DirectInviteRecoveryV3PeerBarrier(
    private val gates: DirectInviteRecoveryV3EffectiveGateProvider,
    private val vault: DirectInviteRecoveryV3CompletionVaultPort,
    private val authority: DirectInviteRecoveryV3CompletionAuthorityPort,
    private val local: DirectInviteRecoveryV3LocalMaterializationPort,
    private val external: DirectInviteRecoveryV3DedicatedBarrierPort,
    private val clock: DirectInviteRecoveryV3CompletionClock,
    private val crashObserver: DirectInviteRecoveryV3BarrierCrashObserver =
        DirectInviteRecoveryV3BarrierCrashObserver { },
) {
    /** Builds acceptance evidence from a freshly loaded, validated record. */
    fun prepareAcceptance(
        expectedHandle: ActiveWalletGuardHandle,
        recordId: String,
        walletIdentity: WalletGuardIdentity,
        observedTransactionId: String,
        observedOuterPayloadSha256: String,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3ClaimantAcceptanceEvidence? {
        // A null result hides the reason: lost authority, a closed gate, a non-Loaded vault
        // outcome, a failed validation or a factory refusal all look the same to the caller.
        if (!(hasAuthority(expectedHandle) && gates.current().canClaim)) {
            return null
        }
        // Only a Loaded outcome continues; Absent, GuardRejected, SessionAdoptionRequired and
        // SecurityLocked all collapse to null here.
        val loaded = (
            vault.load(expectedHandle, recordId) as? DirectInviteRecoveryV3LoadOutcome.Loaded
            )?.snapshot ?: return null
        // Validation binds the snapshot to the handle, record id and wallet identity; any mismatch
        // yields null.
        val fresh = DirectInviteRecoveryV3FreshCandidate.validate(
            snapshot = loaded,
            expectedHandle = expectedHandle,
            recordId = recordId,
            walletIdentity = walletIdentity,
        ) ?: return null
        // The evidence pins the record's revisions and canonical hash together with the observed
        // transaction id and payload hash, which accept later compares field by field against a
        // rebuilt copy.
        return DirectInviteRecoveryV3ClaimantAcceptanceEvidenceFactory.create(
            candidate = fresh,
            observedTransactionId = observedTransactionId,
            observedOuterPayloadSha256 = observedOuterPayloadSha256,
            verifier = verifier,
        )
    }

    /** Atomic acceptance before local materialization. */
    fun accept(
        expectedHandle: ActiveWalletGuardHandle,
        evidence: DirectInviteRecoveryV3ClaimantAcceptanceEvidence,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3BarrierResult {
        // Evidence not made by its factory, or bound to a different handle, is refused before any
        // port is read.
        if (!evidence.isFactoryProduced || !evidence.authority.matches(expectedHandle)) {
            return DirectInviteRecoveryV3BarrierResult.GuardRejected
        }
        // Authority and gates are re-checked before the record is loaded.
        if (!hasAuthority(expectedHandle)) return DirectInviteRecoveryV3BarrierResult.GuardRejected
        if (!gates.current().canClaim) return DirectInviteRecoveryV3BarrierResult.GateOff
        // The record is reloaded instead of trusting the snapshot behind the evidence, because it
        // may have changed since prepareAcceptance.
        val loaded = vault.load(expectedHandle, evidence.recordId)
        // Absent maps to Conflict rather than GuardRejected: the handle passed, but the record the
        // evidence named is gone. A failed validation also ends in Conflict through the trailing
        // elvis.
        val fresh = when (loaded) {
            is DirectInviteRecoveryV3LoadOutcome.Loaded -> DirectInviteRecoveryV3FreshCandidate.validate(
                snapshot = loaded.snapshot,
                expectedHandle = expectedHandle,
                recordId = evidence.recordId,
                walletIdentity = evidence.walletIdentity,
            )
            DirectInviteRecoveryV3LoadOutcome.Absent -> return DirectInviteRecoveryV3BarrierResult.Conflict
            DirectInviteRecoveryV3LoadOutcome.GuardRejected ->
                return DirectInviteRecoveryV3BarrierResult.GuardRejected
            DirectInviteRecoveryV3LoadOutcome.SessionAdoptionRequired ->
                return DirectInviteRecoveryV3BarrierResult.SessionAdoptionRequired
            DirectInviteRecoveryV3LoadOutcome.SecurityLocked -> return DirectInviteRecoveryV3BarrierResult.SecurityLocked
        } ?: return DirectInviteRecoveryV3BarrierResult.Conflict
        // Evidence is rebuilt from the fresh record using the caller's observed values, so the
        // comparison below isolates what changed in the vault.
        val freshEvidence = DirectInviteRecoveryV3ClaimantAcceptanceEvidenceFactory.create(
            candidate = fresh,
            observedTransactionId = evidence.observedTransactionId,
            observedOuterPayloadSha256 = evidence.observedOuterPayloadSha256,
            verifier = verifier,
        ) ?: return DirectInviteRecoveryV3BarrierResult.Conflict
        // Every pinned field must match; for example, if the record revision moved from 7 to 8
        // after prepareAcceptance, the rebuilt evidence carries 8 and the call returns Conflict
        // without writing.
        if (!sameAcceptance(evidence, freshEvidence)) return DirectInviteRecoveryV3BarrierResult.Conflict
        val current = fresh.record
        // Acceptance updates the handoff transport, so a record without one cannot be accepted.
        val currentTransport = current.handoffTransport ?: return DirectInviteRecoveryV3BarrierResult.Conflict
        // Both counters are incremented below; at Long.MAX_VALUE the increment would wrap to
        // Long.MIN_VALUE, so the call stops with GuardRejected instead.
        if (current.recordRevision == Long.MAX_VALUE ||
            currentTransport.attemptCount == Long.MAX_VALUE
        ) return DirectInviteRecoveryV3BarrierResult.GuardRejected
        // The observed transaction id is written as both submitted and observed id, the last
        // result becomes Accepted, and the attempt count rises by one, for example from 2 to 3.
        val acceptedTransport = currentTransport.rebuilt(
            submittedTxId = evidence.observedTransactionId,
            observedTxId = evidence.observedTransactionId,
            observedPayloadSha256 = evidence.observedOuterPayloadSha256,
            dedupeRevision = evidence.dedupeRevision,
            attemptCount = currentTransport.attemptCount + 1L,
            lastTransportResult = DirectInviteRecoveryV3TransportResult.Accepted,
        )
        // The accepted record clears any pause, moves both phase fields to
        // ClaimantAcceptedPendingMaterialization, and starts materialization as Prepared with chat
        // off, no timestamp and the barrier Blocked. updatedAt never goes backwards: with a stored
        // 1000 and a clock reading 900 it stays 1000.
        val acceptedRecord = current.rebuilt(
            recordRevision = current.recordRevision + 1L,
            pauseReason = DirectInviteRecoveryV3PauseReason.None,
            flowPhase = DirectInviteRecoveryV3FlowPhase.ClaimantAcceptedPendingMaterialization,
            claimantFlowPhase = DirectInviteRecoveryV3ClaimantFlowPhase.ClaimantAcceptedPendingMaterialization,
            handoffDeliveryStatus = DirectInviteRecoveryV3DeliveryStatus.Accepted,
            handoffTransport = acceptedTransport,
            materialization = DirectInviteRecoveryV3Materialization(
                status = DirectInviteRecoveryV3MaterializationStatus.Prepared,
                localContactIdHash = evidence.localContactIdHash,
                materializedAtEpochMs = null,
                chatEnabled = false,
                peerBarrierState = DirectInviteRecoveryV3PeerBarrierState.Blocked,
            ),
            updatedAtEpochMs = maxOf(current.updatedAtEpochMs, clock.nowMillis()),
        )
        // A rebuilt record that breaks record semantics is not written.
        if (!DirectInviteRecoveryV3RecordSemantics.isValid(acceptedRecord)) return DirectInviteRecoveryV3BarrierResult.Conflict
        // Observation point just before the vault write; AfterAcceptanceCas is reported only when
        // the swap succeeds.
        crashObserver.observe(DirectInviteRecoveryV3BarrierCrashObserver.Point.BeforeAcceptanceCas)
        // The swap uses the revisions from the caller's evidence, which the comparison above
        // proved equal to the values in the fresh read.
        return when (
            vault.compareAndSwap(
                expectedHandle,
                evidence.expectedVaultRevision,
                evidence.recordId,
                evidence.recordRevision,
                acceptedRecord,
            )
        ) {
            is DirectInviteRecoveryV3CompareAndSwapOutcome.Updated -> {
                crashObserver.observe(DirectInviteRecoveryV3BarrierCrashObserver.Point.AfterAcceptanceCas)
                // Accepted carries the new record revision, one above the stored one.
                DirectInviteRecoveryV3BarrierResult.Accepted(acceptedRecord.recordRevision)
            }
            DirectInviteRecoveryV3CompareAndSwapOutcome.Conflict ->
                DirectInviteRecoveryV3BarrierResult.Conflict
            DirectInviteRecoveryV3CompareAndSwapOutcome.SessionAdoptionRequired ->
                DirectInviteRecoveryV3BarrierResult.SessionAdoptionRequired
            DirectInviteRecoveryV3CompareAndSwapOutcome.GuardRejected ->
                DirectInviteRecoveryV3BarrierResult.GuardRejected
            DirectInviteRecoveryV3CompareAndSwapOutcome.SecurityLocked ->
                DirectInviteRecoveryV3BarrierResult.SecurityLocked
        }
    }

    /** Prepares claimant local materialization from a freshly loaded, validated record. */
    fun prepareLocal(
        expectedHandle: ActiveWalletGuardHandle,
        recordId: String,
        walletIdentity: WalletGuardIdentity,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3PreparedLocalOperation? {
        // Same guarded reload and validation as prepareAcceptance, with null covering every
        // refusal.
        if (!(hasAuthority(expectedHandle) && gates.current().canClaim)) {
            return null
        }
        val loaded = (
            vault.load(expectedHandle, recordId) as? DirectInviteRecoveryV3LoadOutcome.Loaded
            )?.snapshot ?: return null
        val fresh = DirectInviteRecoveryV3FreshCandidate.validate(
            snapshot = loaded,
            expectedHandle = expectedHandle,
            recordId = recordId,
            walletIdentity = walletIdentity,
        ) ?: return null
        // Claimant evidence comes from the validated record alone; the prepared operation is then
        // bound to the expected handle, whose fields materializeOrResume compares with the live
        // handle.
        val evidence = DirectInviteRecoveryV3LocalMaterializationEvidenceFactory.fromClaimant(
            candidate = fresh,
            verifier = verifier,
        ) ?: return null
        return DirectInviteRecoveryV3PreparedLocalOperationFactory.create(expectedHandle, evidence)
    }

    /** Owner local materialization requires a durably authenticated receipt permit. */
    fun prepareOwnerLocal(
        expectedHandle: ActiveWalletGuardHandle,
        recordId: String,
        walletIdentity: WalletGuardIdentity,
        permit: DirectInviteRecoveryV3ReceiptCommittedPermit,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3PreparedLocalOperation? {
        // Owners additionally need a durably authenticated permit bound to the same handle; any
        // failed condition returns null before the vault is read.
        if (!(hasAuthority(expectedHandle) && gates.current().canClaim) ||
            !permit.isDurablyAuthenticated ||
            !permit.authority.matches(expectedHandle)
        ) return null
        val loaded = (
            vault.load(expectedHandle, recordId) as? DirectInviteRecoveryV3LoadOutcome.Loaded
            )?.snapshot ?: return null
        val fresh = DirectInviteRecoveryV3FreshCandidate.validate(
            snapshot = loaded,
            expectedHandle = expectedHandle,
            recordId = recordId,
            walletIdentity = walletIdentity,
        ) ?: return null
        // Owner evidence is derived from both the validated record and the permit.
        val evidence = DirectInviteRecoveryV3LocalMaterializationEvidenceFactory.fromOwnerCommitted(
            candidate = fresh,
            permit = permit,
            verifier = verifier,
        ) ?: return null
        return DirectInviteRecoveryV3PreparedLocalOperationFactory.create(expectedHandle, evidence)
    }

    /**
     * Enters local storage only when the prepared value's exact authority and
     * gates still match. Materialized/already-exists are only provisional until
     * the local hashes are confirmed.
     */
    suspend fun materializeOrResume(
        prepared: DirectInviteRecoveryV3PreparedLocalOperation,
    ): DirectInviteRecoveryV3PostLocalAwaitResult {
        // Early exits below wrap their barrier result in Failed, so the caller receives an await
        // result instead of a bare barrier result.
        fun guarded(result: DirectInviteRecoveryV3BarrierResult) =
            DirectInviteRecoveryV3PostLocalAwaitResult.Failed(result)
        // The gate is checked before any local port is entered.
        if (!gates.current().canClaim) return guarded(DirectInviteRecoveryV3BarrierResult.GateOff)
        val expectedLocalHash = prepared.localContactIdHash
        val expectedDedupeHash = prepared.inboundDedupeHash
        val writeRequest = prepared.writeRequest
        // The handle is read from authority now, not taken from the caller, and compared with the
        // copy captured in the prepared value.
        val handle = authority.currentHandle()
            ?: return guarded(DirectInviteRecoveryV3BarrierResult.GuardRejected)
        // Refuses with GuardRejected when a hash is malformed, when any of the four handle fields
        // differs from the prepared expectations, when a writing operation has no request, or when
        // the request's hashes differ from the prepared ones. None of these cases reaches the
        // local port.
        if (!DirectInviteRecoveryV3CompletionHashes.isPermittedLocalContactHash(expectedLocalHash) ||
            !DirectInviteRecoveryV3CompletionHashes.isSha256(expectedDedupeHash) ||
            handle.walletBindingHash != prepared.expectedWalletBindingHash ||
            handle.walletRevision != prepared.expectedWalletRevision ||
            handle.walletSessionEpochHash != prepared.expectedWalletSessionEpochHash ||
            handle.generation != prepared.expectedGeneration ||
            (!prepared.resumeOnly && writeRequest == null) ||
            writeRequest != null && (
                writeRequest.localContactIdHash != expectedLocalHash ||
                    writeRequest.inboundDedupeHash != expectedDedupeHash
                )
        ) {
            return guarded(DirectInviteRecoveryV3BarrierResult.GuardRejected)
        }
        // Observation point before the local port; AfterLocalMaterialization is reported only once
        // the hashes are confirmed exactly.
        crashObserver.observe(DirectInviteRecoveryV3BarrierCrashObserver.Point.BeforeLocalMaterialization)
        // A resume-only operation writes nothing and only confirms that the expected hashes are
        // already present. In both branches a confirmation that is not Exact ends in Conflict
        // through the trailing elvis.
        val provisional = if (prepared.resumeOnly) {
            local.confirmHashes(expectedLocalHash, expectedDedupeHash)
                as? DirectInviteRecoveryV3LocalConfirmation.Exact
        } else {
            // Materialized and AlreadyExists are both followed by an exact hash check, so a repeat
            // after an interrupted write can still succeed when the stored facts match.
            when (
                local.materialize(
                    request = requireNotNull(writeRequest),
                    nowMillis = clock.nowMillis(),
                )
            ) {
                is DirectInviteRecoveryV3LocalMaterializationResult.Materialized,
                is DirectInviteRecoveryV3LocalMaterializationResult.AlreadyExists,
                -> local.confirmHashes(expectedLocalHash, expectedDedupeHash)
                    as? DirectInviteRecoveryV3LocalConfirmation.Exact
                // Local Conflict and GuardRejected pass through unchanged; a local Failed becomes
                // Retryable.
                DirectInviteRecoveryV3LocalMaterializationResult.Conflict,
                -> return guarded(DirectInviteRecoveryV3BarrierResult.Conflict)
                DirectInviteRecoveryV3LocalMaterializationResult.GuardRejected,
                -> return guarded(DirectInviteRecoveryV3BarrierResult.GuardRejected)
                DirectInviteRecoveryV3LocalMaterializationResult.Failed,
                -> return guarded(DirectInviteRecoveryV3BarrierResult.Retryable)
            }
        } ?: return guarded(DirectInviteRecoveryV3BarrierResult.Conflict)
        crashObserver.observe(DirectInviteRecoveryV3BarrierCrashObserver.Point.AfterLocalMaterialization)
        // Confirmed carries only the exact local confirmation; commitMaterializedAfterLocal still
        // reloads and re-checks everything before any vault change.
        return DirectInviteRecoveryV3PostLocalAwaitResult.Confirmed(provisional)
    }

    /** Fresh post-await barrier; the await token itself grants no completion or chat access. */
    fun commitMaterializedAfterLocal(
        awaited: DirectInviteRecoveryV3PostLocalAwaitResult,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3BarrierResult {
        // A failed await returns its original result untouched.
        val confirmation = when (awaited) {
            is DirectInviteRecoveryV3PostLocalAwaitResult.Confirmed -> awaited.confirmation
            is DirectInviteRecoveryV3PostLocalAwaitResult.Failed -> return awaited.result
        }
        // The facts that admitted the local operation must still admit the
        // post-await CAS; gates and authority are re-checked around the vault access.
        if (!gates.current().canClaim) return DirectInviteRecoveryV3BarrierResult.GateOff
        // Handle and wallet identity are taken from authority, since only the confirmation is read
        // from the token.
        val expectedHandle = authority.currentHandle()
            ?: return DirectInviteRecoveryV3BarrierResult.GuardRejected
        val walletIdentity = authority.currentWalletIdentity()
            ?: return DirectInviteRecoveryV3BarrierResult.GuardRejected
        // No record id is read from the token, so the whole vault snapshot is loaded and its
        // records are searched for one that matches the confirmation.
        val fresh = when (val loaded = vault.loadAll(expectedHandle)) {
            is DirectInviteRecoveryV3LoadOutcome.Loaded -> loaded.snapshot
            DirectInviteRecoveryV3LoadOutcome.Absent -> return DirectInviteRecoveryV3BarrierResult.Conflict
            DirectInviteRecoveryV3LoadOutcome.GuardRejected ->
                return DirectInviteRecoveryV3BarrierResult.GuardRejected
            DirectInviteRecoveryV3LoadOutcome.SessionAdoptionRequired ->
                return DirectInviteRecoveryV3BarrierResult.SessionAdoptionRequired
            DirectInviteRecoveryV3LoadOutcome.SecurityLocked -> return DirectInviteRecoveryV3BarrierResult.SecurityLocked
        }
        // Authority and gate are re-read after the vault access, since either can change while
        // loading.
        if (authority.currentHandle() != expectedHandle) {
            return DirectInviteRecoveryV3BarrierResult.GuardRejected
        }
        if (!gates.current().canClaim) return DirectInviteRecoveryV3BarrierResult.GateOff
        // For each record: validate it against the handle and identity, derive local evidence by
        // role, then build a post-local CAS source from the confirmation. A record is kept only if
        // every step yields a value.
        val matching = fresh.records
            .mapNotNull { record ->
                val candidate = DirectInviteRecoveryV3FreshCandidate.validate(
                    snapshot = fresh,
                    expectedHandle = expectedHandle,
                    recordId = record.recordId,
                    walletIdentity = walletIdentity,
                ) ?: return@mapNotNull null
                val localEvidence = freshLocalEvidence(candidate, verifier) ?: return@mapNotNull null
                DirectInviteRecoveryV3PostLocalCasSourceFactory.create(
                    expectedHandle = expectedHandle,
                    candidate = candidate,
                    localEvidence = localEvidence,
                    confirmation = confirmation,
                )
            }
        // Zero matches and more than one are both Conflict; with two candidate records for one
        // confirmation the code does not pick either.
        if (matching.size != 1) return DirectInviteRecoveryV3BarrierResult.Conflict
        val source = matching.single()
        // Only factory-made sources are accepted.
        if (!source.isFactoryProduced) return DirectInviteRecoveryV3BarrierResult.GuardRejected
        val current = source.candidate.record
        // A repeated call after release observes a post-release phase and
        // returns Complete rather than Conflict.
        if (current.flowPhase in setOf(
                DirectInviteRecoveryV3FlowPhase.ClaimantChatOpen,
                DirectInviteRecoveryV3FlowPhase.ClaimantComplete,
                DirectInviteRecoveryV3FlowPhase.OwnerComplete,
            )
        ) {
            return DirectInviteRecoveryV3BarrierResult.Complete
        }
        // Already materialized: no write is made, and release evidence is rebuilt from the stored
        // record, so a retry after a successful materialized swap still returns LocalMaterialized.
        if (current.flowPhase in setOf(
                DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized,
                DirectInviteRecoveryV3FlowPhase.OwnerMaterializing,
            )
        ) {
            val release = DirectInviteRecoveryV3BarrierReleaseEvidenceFactory.create(
                candidate = source.candidate,
                localEvidence = source.localEvidence,
                confirmation = confirmation,
            ) ?: return DirectInviteRecoveryV3BarrierResult.Conflict
            return DirectInviteRecoveryV3BarrierResult.LocalMaterialized(release)
        }
        // Only an accepted claimant or a verified owner may advance to the
        // materialized phase with the barrier pending release.
        val releasable =
            current.role == DirectInviteRecoveryV3Role.Claimant &&
                current.flowPhase == DirectInviteRecoveryV3FlowPhase.ClaimantAcceptedPendingMaterialization ||
                current.role == DirectInviteRecoveryV3Role.Owner &&
                current.flowPhase == DirectInviteRecoveryV3FlowPhase.OwnerVerified
        // Anything other than the two role and phase pairs is Conflict, as is a revision that
        // would overflow on the increment.
        if (!releasable || current.recordRevision == Long.MAX_VALUE) {
            return DirectInviteRecoveryV3BarrierResult.Conflict
        }
        // One clock reading stamps both materializedAt and updatedAt.
        val materializedAt = clock.nowMillis()
        // Materialized moves the barrier to ReleasePending while chat stays disabled; chat is
        // enabled only by the final commit after the external release.
        val materializing = DirectInviteRecoveryV3Materialization(
            status = DirectInviteRecoveryV3MaterializationStatus.Materialized,
            localContactIdHash = source.localEvidence.localContactIdHash,
            materializedAtEpochMs = materializedAt,
            chatEnabled = false,
            peerBarrierState = DirectInviteRecoveryV3PeerBarrierState.ReleasePending,
        )
        // Claimants update both phase fields to ClaimantMaterialized; owners have only flowPhase
        // changed, to OwnerMaterializing.
        val next = if (current.role == DirectInviteRecoveryV3Role.Claimant) {
            current.rebuilt(
                recordRevision = current.recordRevision + 1L,
                flowPhase = DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized,
                claimantFlowPhase = DirectInviteRecoveryV3ClaimantFlowPhase.ClaimantMaterialized,
                materialization = materializing,
                updatedAtEpochMs = maxOf(current.updatedAtEpochMs, materializedAt),
            )
        } else {
            current.rebuilt(
                recordRevision = current.recordRevision + 1L,
                flowPhase = DirectInviteRecoveryV3FlowPhase.OwnerMaterializing,
                materialization = materializing,
                updatedAtEpochMs = maxOf(current.updatedAtEpochMs, materializedAt),
            )
        }
        if (!DirectInviteRecoveryV3RecordSemantics.isValid(next)) {
            return DirectInviteRecoveryV3BarrierResult.Conflict
        }
        // After this observation point, authority and gate are re-checked once more right before
        // the swap.
        crashObserver.observe(DirectInviteRecoveryV3BarrierCrashObserver.Point.BeforeMaterializedCas)
        if (authority.currentHandle() != expectedHandle) {
            return DirectInviteRecoveryV3BarrierResult.GuardRejected
        }
        if (!gates.current().canClaim) return DirectInviteRecoveryV3BarrierResult.GateOff
        // The swap is conditioned on the vault revision and record revision read in this call.
        return when (
            val cas = vault.compareAndSwap(
                expectedHandle,
                source.candidate.expectedVaultRevision,
                current.recordId,
                current.recordRevision,
                next,
            )
        ) {
            is DirectInviteRecoveryV3CompareAndSwapOutcome.Updated -> {
                // Observation point after a successful swap; the checks that follow can still
                // return an error even though the vault has already changed.
                crashObserver.observe(DirectInviteRecoveryV3BarrierCrashObserver.Point.AfterMaterializedCas)
                if (authority.currentHandle() != expectedHandle) {
                    // The CAS committed, but release evidence is withheld
                    // without current authority.
                    return DirectInviteRecoveryV3BarrierResult.GuardRejected
                }
                if (!gates.current().canClaim) {
                    return DirectInviteRecoveryV3BarrierResult.GateOff
                }
                // Release evidence is rebuilt from the snapshot returned by the swap, so it
                // reflects the new revision rather than the pre-swap record.
                val refreshed = DirectInviteRecoveryV3FreshCandidate.validate(
                    snapshot = cas.snapshot,
                    expectedHandle = expectedHandle,
                    recordId = current.recordId,
                    walletIdentity = walletIdentity,
                ) ?: return DirectInviteRecoveryV3BarrierResult.Conflict
                val refreshedLocal = freshLocalEvidence(refreshed, verifier)
                    ?: return DirectInviteRecoveryV3BarrierResult.Conflict
                val committedRelease = DirectInviteRecoveryV3BarrierReleaseEvidenceFactory.create(
                    candidate = refreshed,
                    localEvidence = refreshedLocal,
                    confirmation = confirmation,
                ) ?: return DirectInviteRecoveryV3BarrierResult.Conflict
                DirectInviteRecoveryV3BarrierResult.LocalMaterialized(committedRelease)
            }
            // Vault refusals map one to one onto barrier results.
            DirectInviteRecoveryV3CompareAndSwapOutcome.Conflict ->
                DirectInviteRecoveryV3BarrierResult.Conflict
            DirectInviteRecoveryV3CompareAndSwapOutcome.SessionAdoptionRequired ->
                DirectInviteRecoveryV3BarrierResult.SessionAdoptionRequired
            DirectInviteRecoveryV3CompareAndSwapOutcome.GuardRejected ->
                DirectInviteRecoveryV3BarrierResult.GuardRejected
            DirectInviteRecoveryV3CompareAndSwapOutcome.SecurityLocked ->
                DirectInviteRecoveryV3BarrierResult.SecurityLocked
        }
    }

    /** Hash-only preflight projection for the external release. */
    fun prepareExternalRelease(
        expectedHandle: ActiveWalletGuardHandle,
        evidence: DirectInviteRecoveryV3BarrierReleaseEvidence,
    ): DirectInviteRecoveryV3BarrierPreflightProjection? {
        // Evidence must come from its factory and be bound to the handle passed in.
        if (!evidence.isFactoryProduced() || !evidence.authority.matches(expectedHandle)) return null
        // Reject stale client facts before parsing the evidence; the guard is
        // repeated before the external release.
        if (!hasAuthority(expectedHandle) || !gates.current().canClaim) return null
        // The exact barrier JSON must decode and show Blocked; the projection is only built while
        // the local barrier is still blocked.
        DirectInviteRecoveryV3LocalSnapshotContract.decodeBarrier(evidence.exactBarrierJson())
            ?.takeIf { it.state == DirectInviteRecoveryV3LocalSnapshotContract.BarrierState.Blocked }
            ?: return null
        // The decoded dedupe entry must name the same local contact hash as the evidence.
        DirectInviteRecoveryV3LocalSnapshotContract.decodeDedupe(evidence.exactDedupeJson())
            ?.takeIf { it.localContactIdHash == evidence.localContactIdHash }
            ?: return null
        // The projection holds only hashes and the handle's four fields, which later calls compare
        // against the live handle.
        return DirectInviteRecoveryV3BarrierPreflightProjection(
            localContactIdHash = evidence.localContactIdHash,
            inboundDedupeHash = evidence.inboundDedupeHash,
            expectedWalletBindingHash = expectedHandle.walletBindingHash,
            expectedWalletRevision = expectedHandle.walletRevision,
            expectedWalletSessionEpochHash = expectedHandle.walletSessionEpochHash,
            expectedGeneration = expectedHandle.generation,
        )
    }

    /** Exactly re-queries local facts for the projected hashes. */
    suspend fun confirmExternalReleasePreflight(
        projection: DirectInviteRecoveryV3BarrierPreflightProjection,
    ): DirectInviteRecoveryV3BarrierPreflightAwaitResult {
        // No handle at all, or any of the four fields differing from the projection, is
        // GuardRejected.
        val fresh = authority.currentHandle()
            ?: return DirectInviteRecoveryV3BarrierPreflightAwaitResult.Failed(
                DirectInviteRecoveryV3BarrierPreflightResult.GuardRejected,
            )
        if (fresh.walletBindingHash != projection.expectedWalletBindingHash ||
            fresh.walletRevision != projection.expectedWalletRevision ||
            fresh.walletSessionEpochHash != projection.expectedWalletSessionEpochHash ||
            fresh.generation != projection.expectedGeneration
        ) return DirectInviteRecoveryV3BarrierPreflightAwaitResult.Failed(
            DirectInviteRecoveryV3BarrierPreflightResult.GuardRejected,
        )
        // The local port must confirm both hashes exactly; any other answer is Conflict.
        val fact = local.confirmHashes(
            localContactIdHash = projection.localContactIdHash,
            inboundDedupeHash = projection.inboundDedupeHash,
        ) as? DirectInviteRecoveryV3LocalConfirmation.Exact
            ?: return DirectInviteRecoveryV3BarrierPreflightAwaitResult.Failed(
                DirectInviteRecoveryV3BarrierPreflightResult.Conflict,
            )
        fun conflict() = DirectInviteRecoveryV3BarrierPreflightAwaitResult.Failed(
            DirectInviteRecoveryV3BarrierPreflightResult.Conflict,
        )
        // The confirmed fact must still show a blocked barrier and the same two hashes; the
        // projection and fact then travel together in Confirmed.
        return fact.takeIf {
            it.barrierState == DirectInviteRecoveryV3LocalSnapshotContract.BarrierState.Blocked &&
                it.localContactIdHash == projection.localContactIdHash &&
                it.inboundDedupeHash == projection.inboundDedupeHash
        }?.let { DirectInviteRecoveryV3BarrierPreflightAwaitResult.Confirmed(projection, it) } ?: conflict()
    }

    /**
     * Revalidates fresh records and local facts without entering the external
     * effect; a Ready request is returned only after the vault retains the record.
     */
    fun retainAndPrepareExternalRelease(
        awaited: DirectInviteRecoveryV3BarrierPreflightAwaitResult,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3BarrierPreflightResult = when (awaited) {
        is DirectInviteRecoveryV3BarrierPreflightAwaitResult.Confirmed ->
            validateAndRetainHashRequest(awaited.projection, awaited.confirmation, verifier)
        is DirectInviteRecoveryV3BarrierPreflightAwaitResult.Failed -> awaited.result
    }

    /** Re-checks gates and authority on both sides of the crash boundary before the external release. */
    suspend fun executePreparedRelease(
        request: DirectInviteRecoveryV3DedicatedBarrierRequest,
    ): DirectInviteRecoveryV3ExternalReleaseAwaitResult {
        fun guarded(result: DirectInviteRecoveryV3BarrierResult) =
            DirectInviteRecoveryV3ExternalReleaseAwaitResult.Failed(result)
        // Requests not made by their factory are refused before any other check.
        if (!request.isFactoryProduced) {
            return guarded(DirectInviteRecoveryV3BarrierResult.GuardRejected)
        }
        // Malformed hashes are refused before the gate and handle are read.
        if (!DirectInviteRecoveryV3CompletionHashes.isPermittedLocalContactHash(request.localContactIdHash) ||
            !DirectInviteRecoveryV3CompletionHashes.isSha256(request.inboundDedupeHash)
        ) {
            return guarded(DirectInviteRecoveryV3BarrierResult.GuardRejected)
        }
        // Re-check immediately before the external effect; GateOff never
        // enters the external port.
        if (!gates.current().canClaim || !request.matches(authority.currentHandle())) {
            // The gate is read again to pick the code: GateOff when it is now closed, otherwise
            // GuardRejected, meaning the handle no longer matched the request.
            return guarded(
                if (gates.current().canClaim) {
                    DirectInviteRecoveryV3BarrierResult.GuardRejected
                } else {
                    DirectInviteRecoveryV3BarrierResult.GateOff
                },
            )
        }
        // Observation point between the two identical pre-effect checks.
        crashObserver.observe(DirectInviteRecoveryV3BarrierCrashObserver.Point.BeforeExternalRelease)
        // Second pre-effect check after the crash boundary.
        if (!gates.current().canClaim || !request.matches(authority.currentHandle())) {
            // Same choice of GateOff or GuardRejected as the first check.
            return guarded(
                if (gates.current().canClaim) {
                    DirectInviteRecoveryV3BarrierResult.GuardRejected
                } else {
                    DirectInviteRecoveryV3BarrierResult.GateOff
                },
            )
        }
        // Every throwable from the external port other than cancellation is turned into Retryable,
        // because the remote side may or may not have applied the release.
        val rawResult = try {
            // The external call may suspend; its outcome, or Retryable from the catch below, is
            // mapped after the try.
            external.release(request)
        } catch (c: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of being
            // turned into Retryable.
            throw c
        } catch (t: Throwable) {
            // A failed call leaves the external outcome unknown, so it is
            // treated as retryable rather than rejected.
            DirectInviteRecoveryV3DedicatedBarrierResult.Retryable
        }
        return when (rawResult) {
            // Only Applied reports the after-release observation point. The Applied token is made
            // by its factory with the provenance constant; if the factory refuses, the result is
            // GuardRejected.
            DirectInviteRecoveryV3DedicatedBarrierResult.Applied -> {
                crashObserver.observe(DirectInviteRecoveryV3BarrierCrashObserver.Point.AfterExternalRelease)
                DirectInviteRecoveryV3ExternalReleaseAwaitResult.Applied.afterExternalResult(
                    request = request,
                    result = rawResult,
                    factoryProof = DIRECT_INVITE_D6_EXTERNAL_RELEASE_APPLIED_PROVENANCE,
                ) ?: guarded(DirectInviteRecoveryV3BarrierResult.GuardRejected)
            }
            DirectInviteRecoveryV3DedicatedBarrierResult.Retryable ->
                guarded(DirectInviteRecoveryV3BarrierResult.Retryable)
            // A remote rejection becomes Conflict, not Retryable.
            DirectInviteRecoveryV3DedicatedBarrierResult.Rejected ->
                guarded(DirectInviteRecoveryV3BarrierResult.Conflict)
        }
    }

    /** Re-reads local state after the external release. */
    suspend fun confirmAfterExternalRelease(
        awaited: DirectInviteRecoveryV3ExternalReleaseAwaitResult.Applied,
    ): DirectInviteRecoveryV3PostExternalAwaitResult {
        fun guarded(result: DirectInviteRecoveryV3BarrierResult) =
            DirectInviteRecoveryV3PostExternalAwaitResult.Failed(result)
        // Only factory-made Applied tokens are confirmed.
        if (!awaited.isFactoryProduced) {
            return guarded(DirectInviteRecoveryV3BarrierResult.GuardRejected)
        }
        val evidence = awaited.request
        // Local facts for the request's hashes are re-read after the external call; a non-Exact
        // answer is Conflict.
        val exact = local.confirmHashes(
            localContactIdHash = evidence.localContactIdHash,
            inboundDedupeHash = evidence.inboundDedupeHash,
        ) as? DirectInviteRecoveryV3LocalConfirmation.Exact
            ?: return guarded(DirectInviteRecoveryV3BarrierResult.Conflict)
        // The local barrier fact must still read Blocked here, as in the preflight; the released
        // state is written to the vault only by commitAfterExternalRelease.
        if (exact.barrierState != DirectInviteRecoveryV3LocalSnapshotContract.BarrierState.Blocked) {
            return guarded(DirectInviteRecoveryV3BarrierResult.Conflict)
        }
        // The Confirmed token is made by its factory with the provenance constant; a refusal
        // becomes GuardRejected.
        return DirectInviteRecoveryV3PostExternalAwaitResult.Confirmed.afterLocalConfirmation(
            confirmation = exact,
            applied = awaited,
            factoryProof = DIRECT_INVITE_D6_POST_EXTERNAL_CONFIRMED_PROVENANCE,
        ) ?: guarded(DirectInviteRecoveryV3BarrierResult.GuardRejected)
    }

    /** Commits the final barrier from a fresh reload after the external release. */
    fun commitAfterExternalRelease(
        awaited: DirectInviteRecoveryV3PostExternalAwaitResult,
        verifier: DirectInviteRawUtf8Verifier,
    ): FinalBarrierCommitOutcome {
        // A Failed await is mapped to the matching commit outcome; any other barrier result it
        // carries, such as Accepted or Complete, becomes Conflict.
        val postExternal = awaited as? DirectInviteRecoveryV3PostExternalAwaitResult.Confirmed
            ?: return when ((awaited as DirectInviteRecoveryV3PostExternalAwaitResult.Failed).result) {
                DirectInviteRecoveryV3BarrierResult.Conflict -> FinalBarrierCommitOutcome.Conflict
                DirectInviteRecoveryV3BarrierResult.Retryable -> FinalBarrierCommitOutcome.Retryable
                DirectInviteRecoveryV3BarrierResult.GateOff -> FinalBarrierCommitOutcome.GateOff
                DirectInviteRecoveryV3BarrierResult.GuardRejected -> FinalBarrierCommitOutcome.GuardRejected
                DirectInviteRecoveryV3BarrierResult.SessionAdoptionRequired ->
                    FinalBarrierCommitOutcome.SessionAdoptionRequired
                DirectInviteRecoveryV3BarrierResult.SecurityLocked -> FinalBarrierCommitOutcome.SecurityLocked
                else -> FinalBarrierCommitOutcome.Conflict
            }
        // Only factory-made confirmations proceed to the vault commit.
        if (!postExternal.isFactoryProduced()) return FinalBarrierCommitOutcome.GuardRejected
        return commitFreshFinalBarrier(postExternal.confirmation, verifier)
    }

    /** Maps a commit outcome to a barrier result once the local proof is re-confirmed. */
    suspend fun confirmCommittedRelease(
        commit: FinalBarrierCommitOutcome,
    ): DirectInviteRecoveryV3BarrierResult {
        // Only Committed and AlreadyComplete carry a local proof expectation; every other outcome
        // maps straight to its barrier result.
        val expected = when (commit) {
            is FinalBarrierCommitOutcome.Committed -> commit.expectation
            is FinalBarrierCommitOutcome.AlreadyComplete -> commit.expectation
            FinalBarrierCommitOutcome.Conflict -> return DirectInviteRecoveryV3BarrierResult.Conflict
            FinalBarrierCommitOutcome.Retryable -> return DirectInviteRecoveryV3BarrierResult.Retryable
            FinalBarrierCommitOutcome.GateOff -> return DirectInviteRecoveryV3BarrierResult.GateOff
            FinalBarrierCommitOutcome.GuardRejected -> return DirectInviteRecoveryV3BarrierResult.GuardRejected
            FinalBarrierCommitOutcome.SessionAdoptionRequired ->
                return DirectInviteRecoveryV3BarrierResult.SessionAdoptionRequired
            FinalBarrierCommitOutcome.SecurityLocked -> return DirectInviteRecoveryV3BarrierResult.SecurityLocked
        }
        // The local facts are read again and must still equal the expectation; if they changed
        // after the vault commit the result is Conflict, although the vault may already have
        // moved. Otherwise Committed reports Released with the new revision and AlreadyComplete
        // reports Complete.
        if (!postCasLocalProofStayedExact(expected)) return DirectInviteRecoveryV3BarrierResult.Conflict
        // The result is produced only after the same expectation that
        // authorized the CAS has been re-confirmed locally.
        return when (commit) {
            is FinalBarrierCommitOutcome.Committed ->
                DirectInviteRecoveryV3BarrierResult.Released(commit.nextRecordRevision, true)
            is FinalBarrierCommitOutcome.AlreadyComplete ->
                DirectInviteRecoveryV3BarrierResult.Complete
            else -> error("unreachable")
        }
    }

    // Preflight half of the release: checks gate, handle and local confirmation, finds the single
    // fresh record, asks the vault to retain it, and only then returns a Ready request. Every
    // refusal returns a preflight result instead of a request.
    private fun validateAndRetainHashRequest(
        projection: DirectInviteRecoveryV3BarrierPreflightProjection,
        localConfirmation: DirectInviteRecoveryV3LocalConfirmation.Exact,
        verifierFactory: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3BarrierPreflightResult {
        // Gate first, then the projection against the current handle.
        if (!gates.current().canClaim) return DirectInviteRecoveryV3BarrierPreflightResult.GateOff
        if (!projection.matches(authority.currentHandle())) {
            return DirectInviteRecoveryV3BarrierPreflightResult.GuardRejected
        }
        // The confirmation must still show a blocked barrier with exactly the projected hashes.
        if (localConfirmation.barrierState != DirectInviteRecoveryV3LocalSnapshotContract.BarrierState.Blocked ||
            localConfirmation.localContactIdHash != projection.localContactIdHash ||
            localConfirmation.inboundDedupeHash != projection.inboundDedupeHash
        ) return DirectInviteRecoveryV3BarrierPreflightResult.Conflict

        // Complete means the record is already past release, so the preflight reports Complete
        // instead of preparing another release.
        val source = when (val lookup = findFreshPostLocalSource(localConfirmation, verifierFactory)) {
            is FreshPostLocalLookup.Complete -> return DirectInviteRecoveryV3BarrierPreflightResult.Complete
            is FreshPostLocalLookup.Found -> lookup.source
            FreshPostLocalLookup.Conflict -> return DirectInviteRecoveryV3BarrierPreflightResult.Conflict
            FreshPostLocalLookup.GateOff -> return DirectInviteRecoveryV3BarrierPreflightResult.GateOff
            FreshPostLocalLookup.GuardRejected -> return DirectInviteRecoveryV3BarrierPreflightResult.GuardRejected
            FreshPostLocalLookup.SessionAdoptionRequired ->
                return DirectInviteRecoveryV3BarrierPreflightResult.SessionAdoptionRequired
            FreshPostLocalLookup.SecurityLocked -> return DirectInviteRecoveryV3BarrierPreflightResult.SecurityLocked
        }
        val candidate = source.candidate
        // Only a record in a materialized phase can be released.
        if (candidate.record.flowPhase !in setOf(
                DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized,
                DirectInviteRecoveryV3FlowPhase.OwnerMaterializing,
            )
        ) return DirectInviteRecoveryV3BarrierPreflightResult.Conflict
        // The final-barrier CAS source ties record, confirmation and handle together; null is
        // Conflict.
        val casSource = DirectInviteRecoveryV3FinalBarrierCasSourceFactory.create(
            expectedHandle = source.expectedHandle,
            candidate = candidate,
            confirmation = localConfirmation,
            verifier = verifierFactory,
        ) ?: return DirectInviteRecoveryV3BarrierPreflightResult.Conflict
        // Retain is attempted only while the handle, projection and gate still match.
        if (authority.currentHandle() == casSource.expectedHandle &&
            projection.matches(casSource.expectedHandle) &&
            gates.current().canClaim
        ) {
            // Retain is conditioned on the vault revision, record revision and canonical record
            // SHA-256 all equalling the values read in this call.
            when (
                vault.compareAndRetain(
                    expectedHandle = casSource.expectedHandle,
                    expectedVaultRevision = candidate.expectedVaultRevision,
                    recordId = candidate.record.recordId,
                    expectedRecordRevision = candidate.record.recordRevision,
                    expectedCanonicalRecordSha256 = candidate.canonicalRecordSha256,
                )
            ) {
                // Retained continues; the other outcomes return their matching preflight result.
                DirectInviteRecoveryV3CompareAndRetainOutcome.Retained -> Unit
                DirectInviteRecoveryV3CompareAndRetainOutcome.Conflict ->
                    return DirectInviteRecoveryV3BarrierPreflightResult.Conflict
                DirectInviteRecoveryV3CompareAndRetainOutcome.SessionAdoptionRequired ->
                    return DirectInviteRecoveryV3BarrierPreflightResult.SessionAdoptionRequired
                DirectInviteRecoveryV3CompareAndRetainOutcome.GuardRejected ->
                    return DirectInviteRecoveryV3BarrierPreflightResult.GuardRejected
                DirectInviteRecoveryV3CompareAndRetainOutcome.SecurityLocked ->
                    return DirectInviteRecoveryV3BarrierPreflightResult.SecurityLocked
            }
            // Authority and gates are checked again after the retain.
            if (authority.currentHandle() == casSource.expectedHandle &&
                projection.matches(casSource.expectedHandle) &&
                gates.current().canClaim
            ) {
                // The Ready request copies the projection's hashes and handle fields and carries
                // the request provenance constant.
                return DirectInviteRecoveryV3BarrierPreflightResult.Ready(
                    DirectInviteRecoveryV3DedicatedBarrierRequest(
                        projection.localContactIdHash,
                        projection.inboundDedupeHash,
                        projection.expectedWalletBindingHash,
                        projection.expectedWalletRevision,
                        projection.expectedWalletSessionEpochHash,
                        projection.expectedGeneration,
                        DIRECT_INVITE_D6_DEDICATED_BARRIER_REQUEST_PROVENANCE,
                    ),
                )
            }
            // If the post-retain check fails, the gate is read again: closed gives GateOff, open
            // gives GuardRejected.
            return if (gates.current().canClaim) {
                DirectInviteRecoveryV3BarrierPreflightResult.GuardRejected
            } else {
                DirectInviteRecoveryV3BarrierPreflightResult.GateOff
            }
        }
        // Same choice when the pre-retain check fails.
        return if (gates.current().canClaim) {
            DirectInviteRecoveryV3BarrierPreflightResult.GuardRejected
        } else {
            DirectInviteRecoveryV3BarrierPreflightResult.GateOff
        }
    }

    // Final vault step: finds the single materialized record matching the local confirmation,
    // moves it to the chat-open or owner-complete phase with the barrier Released, and returns the
    // local proof expectation that confirmCommittedRelease re-checks.
    private fun commitFreshFinalBarrier(
        localConfirmation: DirectInviteRecoveryV3LocalConfirmation.Exact,
        verifierFactory: DirectInviteRawUtf8Verifier,
    ): FinalBarrierCommitOutcome {
        if (!gates.current().canClaim) return FinalBarrierCommitOutcome.GateOff
        // A record already past release yields AlreadyComplete with an expectation, so a repeated
        // commit still ends in a local re-check rather than Conflict.
        val found = when (val lookup = findFreshPostLocalSource(localConfirmation, verifierFactory)) {
            is FreshPostLocalLookup.Complete ->
                return FinalBarrierCommitOutcome.AlreadyComplete(lookup.expectation)
            is FreshPostLocalLookup.Found -> lookup.source
            FreshPostLocalLookup.Conflict -> return FinalBarrierCommitOutcome.Conflict
            FreshPostLocalLookup.GateOff -> return FinalBarrierCommitOutcome.GateOff
            FreshPostLocalLookup.GuardRejected -> return FinalBarrierCommitOutcome.GuardRejected
            FreshPostLocalLookup.SessionAdoptionRequired ->
                return FinalBarrierCommitOutcome.SessionAdoptionRequired
            FreshPostLocalLookup.SecurityLocked -> return FinalBarrierCommitOutcome.SecurityLocked
        }
        val source = DirectInviteRecoveryV3FinalBarrierCasSourceFactory.create(
            expectedHandle = found.expectedHandle,
            candidate = found.candidate,
            confirmation = localConfirmation,
            verifier = verifierFactory,
        ) ?: return FinalBarrierCommitOutcome.Conflict
        // Only sources created by the factory are accepted.
        if (!source.isFactoryProduced) return FinalBarrierCommitOutcome.GuardRejected
        val current = source.candidate.record
        // The record must already carry a materialization to flip.
        val currentMaterialization = current.materialization ?: return FinalBarrierCommitOutcome.Conflict
        val releasable =
            current.role == DirectInviteRecoveryV3Role.Claimant &&
                current.flowPhase == DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized ||
                current.role == DirectInviteRecoveryV3Role.Owner &&
                current.flowPhase == DirectInviteRecoveryV3FlowPhase.OwnerMaterializing
        // Besides the role and phase pair, the barrier must be ReleasePending with chat still off;
        // a record already released or chat-enabled is Conflict here.
        if (!releasable ||
            current.recordRevision == Long.MAX_VALUE ||
            currentMaterialization.chatEnabled ||
            currentMaterialization.peerBarrierState != DirectInviteRecoveryV3PeerBarrierState.ReleasePending
        ) return FinalBarrierCommitOutcome.Conflict

        val now = clock.nowMillis()
        // Only chatEnabled and the barrier state change; status, local contact hash and
        // materializedAt are kept.
        val complete = currentMaterialization.copy(
            chatEnabled = true,
            peerBarrierState = DirectInviteRecoveryV3PeerBarrierState.Released,
        )
        // A claimant goes to ClaimantChatOpen in both phase fields; an owner goes to
        // OwnerComplete.
        val next = if (current.role == DirectInviteRecoveryV3Role.Claimant) {
            current.rebuilt(
                recordRevision = current.recordRevision + 1L,
                flowPhase = DirectInviteRecoveryV3FlowPhase.ClaimantChatOpen,
                claimantFlowPhase = DirectInviteRecoveryV3ClaimantFlowPhase.ClaimantChatOpen,
                materialization = complete,
                updatedAtEpochMs = maxOf(current.updatedAtEpochMs, now),
            )
        } else {
            current.rebuilt(
                recordRevision = current.recordRevision + 1L,
                flowPhase = DirectInviteRecoveryV3FlowPhase.OwnerComplete,
                materialization = complete,
                updatedAtEpochMs = maxOf(current.updatedAtEpochMs, now),
            )
        }
        if (!DirectInviteRecoveryV3RecordSemantics.isValid(next)) return FinalBarrierCommitOutcome.Conflict
        // The swap is made only while the handle and gate still hold; otherwise the gate is read
        // again to choose GateOff or GuardRejected.
        if (authority.currentHandle() == source.expectedHandle && gates.current().canClaim) {
            crashObserver.observe(DirectInviteRecoveryV3BarrierCrashObserver.Point.BeforeReleasedCas)
            return when (
                vault.compareAndSwap(
                    expectedHandle = source.expectedHandle,
                    expectedVaultRevision = source.candidate.expectedVaultRevision,
                    recordId = current.recordId,
                    expectedRecordRevision = current.recordRevision,
                    replacement = next,
                )
            ) {
                is DirectInviteRecoveryV3CompareAndSwapOutcome.Updated -> {
                    crashObserver.observe(DirectInviteRecoveryV3BarrierCrashObserver.Point.AfterReleasedCas)
                    // The expectation records the local facts seen before the swap, including the
                    // predecessor record hash and revision, so confirmCommittedRelease can detect
                    // later local changes.
                    FinalBarrierCommitOutcome.Committed(
                        nextRecordRevision = next.recordRevision,
                        expectation = LocalProofExpectation(
                            localContactIdHash = localConfirmation.localContactIdHash,
                            inboundDedupeHash = localConfirmation.inboundDedupeHash,
                            predecessorCanonicalRecordSha256 = localConfirmation.sourceCanonicalRecordSha256,
                            predecessorRecordRevision = localConfirmation.sourceRecordRevision,
                            exactBarrierJson = localConfirmation.exactBarrierJson,
                            exactDedupeJson = localConfirmation.exactDedupeJson,
                        ),
                    )
                }
                // Unlike the other swaps in this class, a vault Conflict here is Retryable: a
                // rerun reloads and either finds the materialized record again or finds it already
                // complete.
                DirectInviteRecoveryV3CompareAndSwapOutcome.Conflict ->
                    FinalBarrierCommitOutcome.Retryable
                DirectInviteRecoveryV3CompareAndSwapOutcome.SessionAdoptionRequired ->
                    FinalBarrierCommitOutcome.SessionAdoptionRequired
                DirectInviteRecoveryV3CompareAndSwapOutcome.GuardRejected ->
                    FinalBarrierCommitOutcome.GuardRejected
                DirectInviteRecoveryV3CompareAndSwapOutcome.SecurityLocked ->
                    FinalBarrierCommitOutcome.SecurityLocked
            }
        }
        return if (gates.current().canClaim) {
            FinalBarrierCommitOutcome.GuardRejected
        } else {
            FinalBarrierCommitOutcome.GateOff
        }
    }

    // Shared by preflight and final commit: reloads the whole vault, re-checks handle and gate
    // after the load, and requires exactly one record whose CAS source accepts the confirmation.
    // Materialized phases yield Found, post-release phases yield Complete with an expectation
    // built from the confirmation, and any other phase is Conflict.
    private fun findFreshPostLocalSource(
        localConfirmation: DirectInviteRecoveryV3LocalConfirmation.Exact,
        verifierFactory: DirectInviteRawUtf8Verifier,
    ): FreshPostLocalLookup {
        if (!gates.current().canClaim) return FreshPostLocalLookup.GateOff
        val expectedHandle = authority.currentHandle()
            ?: return FreshPostLocalLookup.GuardRejected
        val walletIdentity = authority.currentWalletIdentity()
            ?: return FreshPostLocalLookup.GuardRejected
        // Absent is Conflict here, since a confirmed local fact has no stored record to match.
        val fresh = when (val loaded = vault.loadAll(expectedHandle)) {
            is DirectInviteRecoveryV3LoadOutcome.Loaded -> loaded.snapshot
            DirectInviteRecoveryV3LoadOutcome.Absent -> return FreshPostLocalLookup.Conflict
            DirectInviteRecoveryV3LoadOutcome.GuardRejected ->
                return FreshPostLocalLookup.GuardRejected
            DirectInviteRecoveryV3LoadOutcome.SessionAdoptionRequired ->
                return FreshPostLocalLookup.SessionAdoptionRequired
            DirectInviteRecoveryV3LoadOutcome.SecurityLocked -> return FreshPostLocalLookup.SecurityLocked
        }
        // Handle and gate are re-checked after the load, as in commitMaterializedAfterLocal.
        if (authority.currentHandle() != expectedHandle) {
            return FreshPostLocalLookup.GuardRejected
        }
        if (!gates.current().canClaim) return FreshPostLocalLookup.GateOff
        // Same per-record scan as commitMaterializedAfterLocal: validate, derive local evidence by
        // role, build the post-local CAS source.
        val matching = fresh.records
            .mapNotNull { record ->
                val candidate = DirectInviteRecoveryV3FreshCandidate.validate(
                    snapshot = fresh,
                    expectedHandle = expectedHandle,
                    recordId = record.recordId,
                    walletIdentity = walletIdentity,
                ) ?: return@mapNotNull null
                val localEvidence = freshLocalEvidence(candidate, verifierFactory) ?: return@mapNotNull null
                DirectInviteRecoveryV3PostLocalCasSourceFactory.create(
                    expectedHandle = expectedHandle,
                    candidate = candidate,
                    localEvidence = localEvidence,
                    confirmation = localConfirmation,
                )
            }
        // Zero or several matches are Conflict.
        if (matching.size != 1) return FreshPostLocalLookup.Conflict
        return when (matching.single().candidate.record.flowPhase) {
            in setOf(
                DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized,
                DirectInviteRecoveryV3FlowPhase.OwnerMaterializing,
            ),
            -> FreshPostLocalLookup.Found(matching.single())
            in setOf(
                DirectInviteRecoveryV3FlowPhase.ClaimantChatOpen,
                DirectInviteRecoveryV3FlowPhase.ClaimantComplete,
                DirectInviteRecoveryV3FlowPhase.OwnerComplete,
            ),
            -> FreshPostLocalLookup.Complete(
                LocalProofExpectation(
                    localContactIdHash = localConfirmation.localContactIdHash,
                    inboundDedupeHash = localConfirmation.inboundDedupeHash,
                    predecessorCanonicalRecordSha256 = localConfirmation.sourceCanonicalRecordSha256,
                    predecessorRecordRevision = localConfirmation.sourceRecordRevision,
                    exactBarrierJson = localConfirmation.exactBarrierJson,
                    exactDedupeJson = localConfirmation.exactDedupeJson,
                ),
            )
            else -> FreshPostLocalLookup.Conflict
        }
    }

    // Reads local facts again and requires the barrier still Blocked with the same predecessor
    // record hash, revision and exact barrier and dedupe JSON; a non-Exact answer gives false.
    private suspend fun postCasLocalProofStayedExact(
        expected: LocalProofExpectation,
    ): Boolean {
        val fact = local.confirmHashes(expected.localContactIdHash, expected.inboundDedupeHash)
            as? DirectInviteRecoveryV3LocalConfirmation.Exact
            ?: return false
        return fact.barrierState == DirectInviteRecoveryV3LocalSnapshotContract.BarrierState.Blocked &&
            fact.sourceCanonicalRecordSha256 == expected.predecessorCanonicalRecordSha256 &&
            fact.sourceRecordRevision == expected.predecessorRecordRevision &&
            fact.exactBarrierJson == expected.exactBarrierJson &&
            fact.exactDedupeJson == expected.exactDedupeJson
    }

    // Local evidence by role: claimants from the record alone, owners from a permit rebuilt from
    // durable state, and senders never, so sender records drop out of every scan.
    private fun freshLocalEvidence(
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        verifierFactory: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3LocalMaterializationEvidence? = when (candidate.record.role) {
        DirectInviteRecoveryV3Role.Claimant ->
            DirectInviteRecoveryV3LocalMaterializationEvidenceFactory.fromClaimant(
                candidate = candidate,
                verifier = verifierFactory,
            )
        DirectInviteRecoveryV3Role.Owner -> {
            // A null permit makes the whole evidence null.
            val committedPermit = DirectInviteRecoveryV3ReceiptCommittedPermitFactory.fromDurableRestart(
                candidate = candidate,
                verifier = verifierFactory,
            ) ?: return null
            DirectInviteRecoveryV3LocalMaterializationEvidenceFactory.fromOwnerCommitted(
                candidate = candidate,
                permit = committedPermit,
                verifier = verifierFactory,
            )
        }
        DirectInviteRecoveryV3Role.Sender -> null
    }

    // Equality over ten fields; any single difference means the record or the observation changed
    // between prepare and accept.
    private fun sameAcceptance(
        left: DirectInviteRecoveryV3ClaimantAcceptanceEvidence,
        right: DirectInviteRecoveryV3ClaimantAcceptanceEvidence,
    ): Boolean =
        left.recordId == right.recordId &&
            left.recordRevision == right.recordRevision &&
            left.expectedVaultRevision == right.expectedVaultRevision &&
            left.canonicalRecordSha256 == right.canonicalRecordSha256 &&
            left.authority == right.authority &&
            left.walletIdentity == right.walletIdentity &&
            left.observedTransactionId == right.observedTransactionId &&
            left.observedOuterPayloadSha256 == right.observedOuterPayloadSha256 &&
            left.dedupeRevision == right.dedupeRevision &&
            left.localContactIdHash == right.localContactIdHash

    // True only when the live handle equals the expected one; a null current handle never equals
    // the non-null expected handle.
    private fun hasAuthority(expectedHandle: ActiveWalletGuardHandle): Boolean =
        authority.currentHandle() == expectedHandle
}
