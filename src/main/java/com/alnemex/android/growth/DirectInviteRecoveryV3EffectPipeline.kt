/*
 * Runs one planned recovery effect through an external port and then records it in a vault by
 * compare-and-retain. `execute` first validates the intent, then uses `loadFreshMinimum` to load a
 * snapshot, checks it against the intent with `matchesFresh`, and builds the effect source. After
 * that it performs the effect and persists through `compareAndRetainAfterEffect`. Finally it maps
 * the effect outcome and passes it through `finishWithFreshAuthorityAndGate`. After each call into
 * the store or the effect port, the authority handle and the gate are read again, and a mismatch
 * ends the run with GuardRejected or GateOff.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

// Authority-bound local D5 effect pipeline: every stage re-checks the current
// authority handle and the required gate before continuing.
internal class DirectInviteRecoveryV3EffectPipeline(
    private val gates: DirectInviteRecoveryV3EffectiveGateProvider,
    private val store: DirectInviteRecoveryV3EffectVaultPort,
    private val authority: DirectInviteRecoveryV3EffectAuthorityPort,
    private val effect: DirectInviteRecoveryV3ExternalEffectPort
) {
    /**
     * Returns a receipt only after the vault retain succeeded and the authority and gate checks
     * that follow it pass. Every earlier failure returns a non-receipt result without touching
     * later stages.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun execute(
        expectedHandle: ActiveWalletGuardHandle,
        intent: DirectInviteRecoveryV3EffectIntent
    ): DirectInviteRecoveryV3EffectPipelineResult {
        // These checks use only the intent itself, so a malformed or foreign intent is rejected
        // before the authority port or the store is queried.
        if (!intent.isPlannerProduced() || !intent.hasCoherentDigest()) {
            return DirectInviteRecoveryV3EffectPipelineResult.GuardRejected
        }
        // The intent must carry the caller's handle, and the next check requires that handle to
        // still be the one the authority port reports now.
        if (!intent.authority.matches(expectedHandle)) {
            return DirectInviteRecoveryV3EffectPipelineResult.GuardRejected
        }
        if (!hasExactCurrentAuthority(expectedHandle)) {
            return DirectInviteRecoveryV3EffectPipelineResult.GuardRejected
        }
        // Stage 1: gate, then minimum production load/current-tuple validation.
        if (!intent.requiredGate.allows(gates.current())) {
            return DirectInviteRecoveryV3EffectPipelineResult.GateOff
        }
        // The cast to Failed cannot throw, because FreshLoad has only the Ready and Failed
        // variants.
        val load = loadFreshMinimum(expectedHandle, intent)
        val fresh = load as? FreshLoad.Ready ?: return (load as FreshLoad.Failed).result
        if (!hasExactCurrentAuthority(expectedHandle)) {
            return DirectInviteRecoveryV3EffectPipelineResult.GuardRejected
        }
        if (!intent.requiredGate.allows(gates.current())) {
            return DirectInviteRecoveryV3EffectPipelineResult.GateOff
        }

        // Stage 2: exact external effect, then compare-and-retain receipt.
        val effectResult = runCatching { effect.perform(fresh.source) }
            .getOrElse { DirectInviteRecoveryV3ExternalEffectResult.Retryable }
        // By this point the effect has already run, and an exception from `perform` was turned
        // into Retryable. A guard or gate failure here still returns without retaining anything.
        if (!hasExactCurrentAuthority(expectedHandle)) {
            return DirectInviteRecoveryV3EffectPipelineResult.GuardRejected
        }
        if (!intent.requiredGate.allows(gates.current())) {
            return DirectInviteRecoveryV3EffectPipelineResult.GateOff
        }
        if (!hasExactCurrentAuthority(expectedHandle)) {
            return DirectInviteRecoveryV3EffectPipelineResult.GuardRejected
        }
        if (!intent.requiredGate.allows(gates.current())) {
            return DirectInviteRecoveryV3EffectPipelineResult.GateOff
        }

        // A null result means the vault accepted the retain; any other value is the mapped failure
        // and is returned as is.
        val compareAndRetainFailure = compareAndRetainAfterEffect(expectedHandle, intent)
        if (compareAndRetainFailure != null) {
            return compareAndRetainFailure
        }
        if (!hasExactCurrentAuthority(expectedHandle)) {
            return DirectInviteRecoveryV3EffectPipelineResult.GuardRejected
        }
        if (!intent.requiredGate.allows(gates.current())) {
            return DirectInviteRecoveryV3EffectPipelineResult.GateOff
        }

        // Stage 3: authority/gate final authorization only after persistence.
        val result = when (effectResult) {
            is DirectInviteRecoveryV3ExternalEffectResult.Completed ->
                if (!effectResult.evidence.isSafe()) {
                    // A Completed effect whose evidence fails `isSafe` produces no receipt, so
                    // that evidence is never handed back to the caller.
                    DirectInviteRecoveryV3EffectPipelineResult.EffectSecurityTerminalRequired
                } else {
                    DirectInviteRecoveryV3EffectPipelineResult.Retained(
                        DirectInviteRecoveryV3EffectReceipt(
                            intent.action,
                            intent.planDigestSha256,
                            DirectInviteRecoveryV3EffectDisposition.Completed,
                            effectResult.evidence
                        )
                    )
                }

            // A Retryable receipt carries null evidence, since there is no completed effect to
            // attach.
            DirectInviteRecoveryV3ExternalEffectResult.Retryable ->
                DirectInviteRecoveryV3EffectPipelineResult.Retained(
                    DirectInviteRecoveryV3EffectReceipt(
                        intent.action,
                        intent.planDigestSha256,
                        DirectInviteRecoveryV3EffectDisposition.Retryable,
                        null
                    )
                )

            // SecurityTerminal reported by the port maps to the same result as unsafe Completed
            // evidence.
            DirectInviteRecoveryV3ExternalEffectResult.SecurityTerminal ->
                DirectInviteRecoveryV3EffectPipelineResult.EffectSecurityTerminalRequired
        }
        // The last check runs after the result is chosen, so even a Retained receipt is withheld
        // if the authority or gate changed meanwhile.
        return finishWithFreshAuthorityAndGate(expectedHandle, intent, result)
    }

    /**
     * Builds the effect source only when the stored record agrees field by field with the intent.
     * Otherwise it returns the matching pipeline failure.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun loadFreshMinimum(
        expectedHandle: ActiveWalletGuardHandle,
        intent: DirectInviteRecoveryV3EffectIntent
    ): FreshLoad {
        val loaded = store.load(expectedHandle, intent.recordId)
        // Checked right after the store call and before the loaded data is used, so a snapshot
        // read under a changed authority or a closed gate is discarded.
        if (!hasExactCurrentAuthority(expectedHandle)) {
            return FreshLoad.Failed(DirectInviteRecoveryV3EffectPipelineResult.GuardRejected)
        }
        if (!intent.requiredGate.allows(gates.current())) {
            return FreshLoad.Failed(DirectInviteRecoveryV3EffectPipelineResult.GateOff)
        }

        // Each non-Loaded outcome maps one-to-one to the pipeline result of the same name and
        // leaves the function at once.
        val snapshot = when (loaded) {
            DirectInviteRecoveryV3LoadOutcome.Absent ->
                return FreshLoad.Failed(DirectInviteRecoveryV3EffectPipelineResult.Absent)
            DirectInviteRecoveryV3LoadOutcome.SessionAdoptionRequired ->
                return FreshLoad.Failed(DirectInviteRecoveryV3EffectPipelineResult.SessionAdoptionRequired)
            DirectInviteRecoveryV3LoadOutcome.GuardRejected ->
                return FreshLoad.Failed(DirectInviteRecoveryV3EffectPipelineResult.GuardRejected)
            DirectInviteRecoveryV3LoadOutcome.SecurityLocked ->
                return FreshLoad.Failed(DirectInviteRecoveryV3EffectPipelineResult.SecurityLocked)
            is DirectInviteRecoveryV3LoadOutcome.Loaded -> loaded.snapshot
        }
        // The snapshot must hold exactly one record: zero records or more than one both give
        // Conflict.
        val record = snapshot.records.singleOrNull()
            ?: return FreshLoad.Failed(DirectInviteRecoveryV3EffectPipelineResult.Conflict)
        if (!matchesFresh(snapshot, record, expectedHandle, intent)) {
            return FreshLoad.Failed(DirectInviteRecoveryV3EffectPipelineResult.Conflict)
        }
        // Every field is copied from the intent rather than the record. `matchesFresh` has already
        // confirmed that the intent's values agree with the fresh record.
        return FreshLoad.Ready(
            DirectInviteRecoveryV3EffectSource(
                action = intent.action,
                recordId = intent.recordId,
                recordRevision = intent.recordRevision,
                vaultRevision = intent.expectedVaultRevision,
                authorityGeneration = intent.authority.generation,
                role = intent.role,
                canonicalRecordSha256 = intent.canonicalRecordSha256,
                planDigestSha256 = intent.planDigestSha256,
                requiredGate = intent.requiredGate,
                expectedFullAlias = intent.expectedFullAlias,
                encryptedInviteSlug = intent.encryptedInviteSlug,
                outerPayloadSha256 = intent.outerPayloadSha256,
                exactWire = intent.exactSource(),
                preparedTransactionId = intent.preparedTransactionId,
                provenance = DIRECT_INVITE_D5_EFFECT_SOURCE_PROVENANCE
            )
        )
    }

    private fun compareAndRetainAfterEffect(
        expectedHandle: ActiveWalletGuardHandle,
        intent: DirectInviteRecoveryV3EffectIntent
    ): DirectInviteRecoveryV3EffectPipelineResult? {
        val retained = store.compareAndRetain(
            expectedHandle = expectedHandle,
            expectedVaultRevision = intent.expectedVaultRevision,
            recordId = intent.recordId,
            expectedRecordRevision = intent.recordRevision,
            expectedCanonicalRecordSha256 = intent.canonicalRecordSha256
        )
        if (!hasExactCurrentAuthority(expectedHandle)) {
            return DirectInviteRecoveryV3EffectPipelineResult.GuardRejected
        }
        if (!intent.requiredGate.allows(gates.current())) {
            return DirectInviteRecoveryV3EffectPipelineResult.GateOff
        }
        return when (retained) {
            DirectInviteRecoveryV3CompareAndRetainOutcome.Retained -> null
            DirectInviteRecoveryV3CompareAndRetainOutcome.Conflict ->
                DirectInviteRecoveryV3EffectPipelineResult.Conflict
            DirectInviteRecoveryV3CompareAndRetainOutcome.SessionAdoptionRequired ->
                DirectInviteRecoveryV3EffectPipelineResult.SessionAdoptionRequired
            DirectInviteRecoveryV3CompareAndRetainOutcome.GuardRejected ->
                DirectInviteRecoveryV3EffectPipelineResult.GuardRejected
            DirectInviteRecoveryV3CompareAndRetainOutcome.SecurityLocked ->
                DirectInviteRecoveryV3EffectPipelineResult.SecurityLocked
        }
    }

    /**
     * Checks generation, revision, record identity, role, semantic validity, canonical SHA-256,
     * exact wire bytes, and the action-specific slug, alias, transaction id and outer SHA. For
     * `CreateSubmitExact`, the expected slug, transaction id and outer SHA are all null, so the
     * intent must carry null for each of them.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun matchesFresh(
        snapshot: DirectInviteRecoveryV3VaultSnapshot,
        record: DirectInviteRecoveryV3Record,
        expectedHandle: ActiveWalletGuardHandle,
        intent: DirectInviteRecoveryV3EffectIntent
    ): Boolean {
        // The generation has to equal both the intent's authority and the caller's handle, so a
        // snapshot from another authority generation is refused.
        if (
            snapshot.authorityGeneration != intent.authority.generation ||
            snapshot.authorityGeneration != expectedHandle.generation ||
            snapshot.vaultRevision != intent.expectedVaultRevision ||
            record.recordId != intent.recordId ||
            record.recordRevision != intent.recordRevision ||
            record.role != intent.role ||
            !DirectInviteRecoveryV3RecordSemantics.isValid(record)
        ) return false
        // Re-hashes the record's canonical bytes so that any change to the stored record since
        // planning shows up as a digest mismatch.
        if (sha256Hex(DirectInviteRecoveryV3RecordCanonical.bytes(record)) != intent.canonicalRecordSha256) {
            return false
        }
        // For the actions that map to null in `exactSourceForAction`, this returns false, so those
        // actions end in Conflict and never reach the effect.
        val freshSource = exactSourceForAction(record, intent.action) ?: return false
        if (!freshSource.exactBytes().contentEquals(intent.exactSource().exactBytes())) {
            return false
        }
        // `handoffTransport` being null yields a null alias, which then matches only an intent
        // whose `expectedFullAlias` is also null.
        return expectedInviteSlug(record, intent.action) == intent.encryptedInviteSlug &&
            record.handoffTransport?.expectedFullAlias == intent.expectedFullAlias &&
            expectedTransactionId(record, intent.action) == intent.preparedTransactionId &&
            expectedOuterSha(record, intent.action) == intent.outerPayloadSha256
    }

    /**
     * Chooses which prepared wire on the record the action sends: create, revoke or claim
     * requests, the handoff outer payload, or the receipt verification request. Three actions have
     * no wire and return null.
     */
    private fun exactSourceForAction(
        record: DirectInviteRecoveryV3Record,
        action: DirectInviteRecoveryV3PlanAction
    ): DirectInviteRecoveryV3ExactWire? {
        return when (action) {
            DirectInviteRecoveryV3PlanAction.CreateSubmitExact,
            DirectInviteRecoveryV3PlanAction.CreateQueryByRequestID -> record.preparedRequests.create

            DirectInviteRecoveryV3PlanAction.RevokeQueryAuthoritativeState,
            DirectInviteRecoveryV3PlanAction.RevokeRepostExact,
            DirectInviteRecoveryV3PlanAction.RevokeRecovery -> record.preparedRequests.revoke

            DirectInviteRecoveryV3PlanAction.ClaimQueryExactSlug -> record.preparedRequests.claim

            DirectInviteRecoveryV3PlanAction.ReuseOuterWireBeforePrepare,
            DirectInviteRecoveryV3PlanAction.QueryPreparedTransactionIDFirst,
            DirectInviteRecoveryV3PlanAction.QueryTransactionIDAndOuterSHA,
            DirectInviteRecoveryV3PlanAction.NewTransactionSameOuterWire ->
                record.handoffTransport?.outerPayloadWire

            DirectInviteRecoveryV3PlanAction.RawTransactionThenReceiptBeforeBootstrapDecrypt ->
                record.receiptVerification?.preparedVerificationRequest

            DirectInviteRecoveryV3PlanAction.PauseLiquidityNoCandidateTerminal,
            DirectInviteRecoveryV3PlanAction.SanitizedTerminalCAS,
            DirectInviteRecoveryV3PlanAction.RetainBeforeSubmit -> null
        }
    }

    /**
     * Only the four outer-wire actions expect an existing transaction id. `preparedTxId` wins when
     * present, otherwise `submittedTxId` is used. A null transport gives null.
     */
    private fun expectedTransactionId(
        record: DirectInviteRecoveryV3Record,
        action: DirectInviteRecoveryV3PlanAction
    ): String? {
        if (action.usesExistingTransactionID()) {
            return record.handoffTransport?.let { it.preparedTxId ?: it.submittedTxId }
        }
        return null
    }

    /**
     * Only the claim and raw-transaction actions expect a slug, taken from the record. Every other
     * action expects null.
     */
    private fun expectedInviteSlug(
        record: DirectInviteRecoveryV3Record,
        action: DirectInviteRecoveryV3PlanAction
    ): String? {
        return when (action) {
            DirectInviteRecoveryV3PlanAction.ClaimQueryExactSlug,
            DirectInviteRecoveryV3PlanAction.RawTransactionThenReceiptBeforeBootstrapDecrypt ->
                record.inviteSlug
            else -> null
        }
    }

    /**
     * For the four outer-wire actions this returns the SHA of the record's outer payload wire.
     * Every other action expects null.
     */
    private fun expectedOuterSha(
        record: DirectInviteRecoveryV3Record,
        action: DirectInviteRecoveryV3PlanAction
    ): String? {
        return if (action.usesExistingTransactionID() || action == DirectInviteRecoveryV3PlanAction.NewTransactionSameOuterWire) {
            record.handoffTransport?.outerPayloadWire?.wireSha256
        } else {
            null
        }
    }

    /**
     * This set is shared by `expectedTransactionId` and `expectedOuterSha`, so changing it changes
     * both checks together.
     */
    private fun DirectInviteRecoveryV3PlanAction.usesExistingTransactionID(): Boolean {
        return this in setOf(
            DirectInviteRecoveryV3PlanAction.ReuseOuterWireBeforePrepare,
            DirectInviteRecoveryV3PlanAction.QueryPreparedTransactionIDFirst,
            DirectInviteRecoveryV3PlanAction.QueryTransactionIDAndOuterSHA,
            DirectInviteRecoveryV3PlanAction.NewTransactionSameOuterWire
        )
    }

    /**
     * A missing current handle counts as a mismatch. Otherwise the handle must be equal and have
     * the same generation.
     */
    private fun hasExactCurrentAuthority(expectedHandle: ActiveWalletGuardHandle): Boolean {
        val current = authority.currentHandle() ?: return false
        return current == expectedHandle && current.generation == expectedHandle.generation
    }

    /**
     * Applies the same two checks used between stages, in the same order, so the authority check
     * takes precedence over the gate check.
     */
    private fun finishWithFreshAuthorityAndGate(
        expectedHandle: ActiveWalletGuardHandle,
        intent: DirectInviteRecoveryV3EffectIntent,
        result: DirectInviteRecoveryV3EffectPipelineResult
    ): DirectInviteRecoveryV3EffectPipelineResult {
        if (!hasExactCurrentAuthority(expectedHandle)) {
            return DirectInviteRecoveryV3EffectPipelineResult.GuardRejected
        }
        if (!intent.requiredGate.allows(gates.current())) {
            return DirectInviteRecoveryV3EffectPipelineResult.GateOff
        }
        return result
    }

    /**
     * Produces lowercase hex with two digits per byte, 64 characters in total. Masking with 0xff
     * keeps negative bytes from formatting as sign-extended values.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }

    /**
     * Lets `loadFreshMinimum` hand back either a ready source or the exact pipeline result to
     * return.
     */
    private sealed interface FreshLoad {
        data class Ready(val source: DirectInviteRecoveryV3EffectSource) : FreshLoad
        data class Failed(val result: DirectInviteRecoveryV3EffectPipelineResult) : FreshLoad
    }
}

/**
 * Typed as Any and attached to every source that `loadFreshMinimum` builds.
 */
internal val DIRECT_INVITE_D5_EFFECT_SOURCE_PROVENANCE: Any =
    DirectInviteRecoveryV3EffectSourceProvenance
