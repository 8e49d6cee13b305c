/*
 * Runs one guarded submission of a recovered invite's outer payload. It checks the gates and the
 * wallet authority, then reloads the vault record and confirms it matches the validated candidate
 * byte for byte. Next it either saves the prepared transaction id through a compare-and-swap or
 * checks the id already stored, and only then calls the one-shot submit port. Any failed check
 * returns early, and submit outcomes become Submitted or a follow-up plan.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal class DirectInviteRecoveryV3SubmitPipeline(
    private val store: DirectInviteRecoveryV3VaultStore,
    private val submitPort: DirectInviteRecoveryV3OneShotSubmitPort,
    private val casObserver: DirectInviteRecoveryV3SubmitCASObserver = DirectInviteRecoveryV3SubmitCASObserver.None,
) {
    /**
     * Input checks run first, then checks against the freshly loaded vault. Guard failures return
     * GuardRejected, while stale or missing vault state returns a Conflict with a
     * retain-before-submit plan.
     */
    fun execute(
        expectedHandle: ActiveWalletGuardHandle,
        gates: DirectInviteRecoveryV3EffectiveGateDecision,
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        preparedTransactionId: String,
    ): DirectInviteRecoveryV3SubmitPipelineResult {
        if (!gates.canClaim) {
            return DirectInviteRecoveryV3SubmitPipelineResult.GuardRejected
        }
        // The candidate's authority must belong to the same handle that is used for the load and
        // the swap below.
        if (!candidate.authority.matches(expectedHandle)) {
            return DirectInviteRecoveryV3SubmitPipelineResult.GuardRejected
        }
        val desiredTransport = candidate.record.handoffTransport
            ?: return DirectInviteRecoveryV3SubmitPipelineResult.GuardRejected
        // The id must be exactly 64 lowercase hex characters. A revision of Long.MAX_VALUE is
        // refused because the prepare step adds one to it and would overflow.
        if (!TX_ID.matches(preparedTransactionId) || candidate.record.recordRevision == Long.MAX_VALUE) {
            return DirectInviteRecoveryV3SubmitPipelineResult.GuardRejected
        }
        // Only Loaded continues. Absent counts as a conflict, and the session, guard and lock
        // outcomes pass straight through.
        val snapshot = when (
            val load = store.load(expectedHandle, candidate.record.recordId)
        ) {
            is DirectInviteRecoveryV3LoadOutcome.Loaded -> load.snapshot
            DirectInviteRecoveryV3LoadOutcome.Absent -> return conflictBeforeSubmit()
            DirectInviteRecoveryV3LoadOutcome.SessionAdoptionRequired ->
                return DirectInviteRecoveryV3SubmitPipelineResult.SessionAdoptionRequired
            DirectInviteRecoveryV3LoadOutcome.GuardRejected ->
                return DirectInviteRecoveryV3SubmitPipelineResult.GuardRejected
            DirectInviteRecoveryV3LoadOutcome.SecurityLocked ->
                return DirectInviteRecoveryV3SubmitPipelineResult.SecurityLocked
        }
        // Zero records or several records both count as a conflict.
        val record = snapshot.records.singleOrNull() ?: return conflictBeforeSubmit()
        // A changed authority generation is a guard rejection, not a conflict.
        if (snapshot.authorityGeneration != candidate.authority.generation) {
            return DirectInviteRecoveryV3SubmitPipelineResult.GuardRejected
        }
        // Any difference in canonical bytes means the stored record changed after the candidate
        // was validated.
        if (
            !DirectInviteRecoveryV3RecordCanonical.bytes(record)
                .contentEquals(candidate.canonicalRecordBytes())
        ) {
            return conflictBeforeSubmit()
        }
        val authoritativeTransport = record.handoffTransport
            ?: return DirectInviteRecoveryV3SubmitPipelineResult.GuardRejected
        // The stored outer wire must equal the candidate's exactly, so the bytes submitted below
        // are the validated ones.
        if (
            !authoritativeTransport.outerPayloadWire.exactBytes()
                .contentEquals(desiredTransport.outerPayloadWire.exactBytes())
        ) {
            return DirectInviteRecoveryV3SubmitPipelineResult.GuardRejected
        }
        // On a first attempt the revision is bumped by one, for example from 7 to 8, so a retry
        // finds the id already stored and skips the swap.
        if (authoritativeTransport.preparedTxId == null) {
            // Persist the prepared transaction id before submitting.
            val preparedRecord = record.rebuilt(
                recordRevision = record.recordRevision + 1,
                handoffTransport = authoritativeTransport.rebuilt(
                    preparedTxId = preparedTransactionId,
                ),
            )
            // Runs right before the swap, only on this first-attempt path.
            casObserver.beforeAttempt()
            when (
                store.compareAndSwap(
                    expectedHandle,
                    candidate.expectedVaultRevision,
                    record.recordId,
                    record.recordRevision,
                    preparedRecord,
                )
            ) {
                is DirectInviteRecoveryV3CompareAndSwapOutcome.Updated -> Unit
                DirectInviteRecoveryV3CompareAndSwapOutcome.Conflict ->
                    return conflictBeforeSubmit()
                DirectInviteRecoveryV3CompareAndSwapOutcome.GuardRejected ->
                    return DirectInviteRecoveryV3SubmitPipelineResult.GuardRejected
                DirectInviteRecoveryV3CompareAndSwapOutcome.SessionAdoptionRequired ->
                    return DirectInviteRecoveryV3SubmitPipelineResult.SessionAdoptionRequired
                DirectInviteRecoveryV3CompareAndSwapOutcome.SecurityLocked ->
                    return DirectInviteRecoveryV3SubmitPipelineResult.SecurityLocked
            }
        } else {
            // Already prepared, so no swap happens here, but the vault revision must still equal
            // the candidate's expected revision.
            if (snapshot.vaultRevision != candidate.expectedVaultRevision) {
                return conflictBeforeSubmit()
            }
            // A different stored id is rejected, so one record is never submitted under two
            // transaction ids.
            if (authoritativeTransport.preparedTxId != preparedTransactionId) {
                return DirectInviteRecoveryV3SubmitPipelineResult.GuardRejected
            }
        }
        // The wire is taken from the stored transport, which was just confirmed byte-equal to the
        // candidate's.
        val submitted = authoritativeTransport
        val result = submitPort.submit(
            preparedTransactionId = preparedTransactionId,
            exactOuterPayloadWire = submitted.outerPayloadWire,
        )
        return when (result) {
            DirectInviteRecoveryV3OneShotSubmitResult.Accepted ->
                DirectInviteRecoveryV3SubmitPipelineResult.Submitted
            // An unclear result yields a plan to look up this transaction id together with the
            // outer payload hash.
            DirectInviteRecoveryV3OneShotSubmitResult.Ambiguous ->
                DirectInviteRecoveryV3SubmitPipelineResult.Planned(
                    DirectInviteRecoveryV3Plan(
                        action = DirectInviteRecoveryV3PlanAction.QueryTransactionIDAndOuterSHA,
                        exactSource = submitted.outerPayloadWire,
                        preparedTransactionId = preparedTransactionId,
                        outerPayloadSha256 = submitted.outerPayloadWire.wireSha256,
                    ),
                )
            // A definite refusal yields a plan for a new transaction that reuses the same outer
            // wire.
            DirectInviteRecoveryV3OneShotSubmitResult.DefinitiveNotAccepted ->
                DirectInviteRecoveryV3SubmitPipelineResult.Planned(
                    DirectInviteRecoveryV3Plan(
                        action = DirectInviteRecoveryV3PlanAction.NewTransactionSameOuterWire,
                        exactSource = submitted.outerPayloadWire,
                        preparedTransactionId = preparedTransactionId,
                        outerPayloadSha256 = submitted.outerPayloadWire.wireSha256,
                    ),
                )
        }
    }

    /**
     * Shared result for vault state found stale or missing before anything is submitted.
     */
    private fun conflictBeforeSubmit(): DirectInviteRecoveryV3SubmitPipelineResult.Conflict {
        return DirectInviteRecoveryV3SubmitPipelineResult.Conflict(
            DirectInviteRecoveryV3Plan(
                action = DirectInviteRecoveryV3PlanAction.RetainBeforeSubmit,
            ),
        )
    }

    private companion object {
        val TX_ID = Regex("^[0-9a-f]{64}$")
    }
}
