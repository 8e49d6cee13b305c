/*
 * Checks a direct-invite recovery receipt against the network and commits it, with the active
 * wallet handle and the claim gate guarding every step. prepare loads the vault snapshot and
 * validates it as a fresh candidate. It then builds the route expectation and await evidence, and
 * reduces them to a network projection. executePrepared sends that projection through the network
 * port, checks the authenticated response and commits it atomically to the vault.
 * resumeCommittedPermit skips the network and rebuilds a committed permit from durable vault
 * state. Authority and gate are read again after each slow step, so a wallet switch or gate change
 * ends the flow with GuardRejected or GateOff.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteCodec
import com.alnemex.android.protocol.DirectInviteRawUtf8Verifier
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletGuardIdentity
import java.security.NoSuchAlgorithmException
import kotlin.coroutines.cancellation.CancellationException

/**
 * The ports are shared by all three entry points. awaitObserver defaults to a lambda that does
 * nothing, so observation is optional.
 */
internal class DirectInviteRecoveryV3ReceiptPipeline(
    private val gates: DirectInviteRecoveryV3EffectiveGateProvider,
    private val vault: DirectInviteRecoveryV3CompletionVaultPort,
    private val authority: DirectInviteRecoveryV3CompletionAuthorityPort,
    private val network: DirectInviteRecoveryV3ReceiptNetworkPort,
    private val awaitObserver: DirectInviteRecoveryV3ReceiptAwaitObserver =
        DirectInviteRecoveryV3ReceiptAwaitObserver { _, _ -> },
) {
    // Returns Ready only after the guard, the gate, the vault load and all four validation steps
    // succeed. Each vault outcome maps to the result of the same name, and a null from any
    // validation step becomes Conflict.
    @Throws(NoSuchAlgorithmException::class)
    fun prepare(
        expectedHandle: ActiveWalletGuardHandle,
        recordId: String,
        walletIdentity: WalletGuardIdentity,
        routeResult: DirectInviteRecoveryV3RouteResult.Verified,
        transientContextualSender: String,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3ReceiptPrepareResult {
        if (!hasExactAuthority(expectedHandle)) return DirectInviteRecoveryV3ReceiptPrepareResult.GuardRejected
        // This decision is read once, before the load, and passed to both factories. The later
        // gate checks call gates.current() again, so the factories see the decision from before
        // the load, and the recheck only confirms that claiming is still allowed.
        val decision = gates.current()
        if (!decision.canClaim) return DirectInviteRecoveryV3ReceiptPrepareResult.GateOff
        when (val outcome = vault.load(expectedHandle, recordId)) {
            DirectInviteRecoveryV3LoadOutcome.Absent -> return DirectInviteRecoveryV3ReceiptPrepareResult.Absent
            DirectInviteRecoveryV3LoadOutcome.SessionAdoptionRequired ->
                return DirectInviteRecoveryV3ReceiptPrepareResult.SessionAdoptionRequired
            DirectInviteRecoveryV3LoadOutcome.GuardRejected ->
                return DirectInviteRecoveryV3ReceiptPrepareResult.GuardRejected
            DirectInviteRecoveryV3LoadOutcome.SecurityLocked ->
                return DirectInviteRecoveryV3ReceiptPrepareResult.SecurityLocked
            is DirectInviteRecoveryV3LoadOutcome.Loaded -> {
                val snapshot = outcome.snapshot
                // Authority and gate are re-checked after the vault load.
                if (!hasExactAuthority(expectedHandle) || !gates.current().canClaim) {
                    // Authority is read again to tell which check failed. If the handle still
                    // matches, the gate must be what closed, so the result is GateOff. Otherwise
                    // it is GuardRejected.
                    return if (hasExactAuthority(expectedHandle)) {
                        DirectInviteRecoveryV3ReceiptPrepareResult.GateOff
                    } else {
                        DirectInviteRecoveryV3ReceiptPrepareResult.GuardRejected
                    }
                }
                // validate returns null when the snapshot does not fit this handle, record or
                // wallet identity. That null maps to Conflict.
                val candidate = DirectInviteRecoveryV3FreshCandidate.validate(
                    snapshot = snapshot,
                    expectedHandle = expectedHandle,
                    recordId = recordId,
                    walletIdentity = walletIdentity,
                ) ?: return DirectInviteRecoveryV3ReceiptPrepareResult.Conflict
                // Both factories get Restart as the observation and the same decision, sender and
                // verifier, so expectation and evidence describe the same attempt.
                val expectation = DirectInviteRecoveryV3RouteExpectationFactory.create(
                    candidate = candidate,
                    gates = decision,
                    observation = DirectInviteRecoveryV3PlannerObservation.Restart,
                    transientContextualSender = transientContextualSender,
                    verifier = verifier,
                ) ?: return DirectInviteRecoveryV3ReceiptPrepareResult.Conflict
                val evidence = DirectInviteRecoveryV3ReceiptAwaitEvidenceFactory.create(
                    candidate = candidate,
                    gates = decision,
                    observation = DirectInviteRecoveryV3PlannerObservation.Restart,
                    expectation = expectation,
                    routeResult = routeResult,
                    transientContextualSender = transientContextualSender,
                    verifier = verifier,
                ) ?: return DirectInviteRecoveryV3ReceiptPrepareResult.Conflict
                // The evidence is reduced to what the network step needs. A null here also counts
                // as Conflict, not Rejected.
                val projection = evidence.reduceForNetwork()
                    ?: return DirectInviteRecoveryV3ReceiptPrepareResult.Conflict
                return DirectInviteRecoveryV3ReceiptPrepareResult.Ready(projection)
            }
        }
    }

    // Works without any network call. Authority and gate are checked before the load, after the
    // load, and again after the permit is built. A change at any of these points is caught before
    // Committed is returned.
    fun resumeCommittedPermit(
        expectedHandle: ActiveWalletGuardHandle,
        recordId: String,
        walletIdentity: WalletGuardIdentity,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteRecoveryV3ReceiptPipelineResult {
        if (!hasExactAuthority(expectedHandle)) return DirectInviteRecoveryV3ReceiptPipelineResult.GuardRejected
        if (!gates.current().canClaim) return DirectInviteRecoveryV3ReceiptPipelineResult.GateOff
        val loaded = when (val outcome = vault.load(expectedHandle, recordId)) {
            DirectInviteRecoveryV3LoadOutcome.Absent ->
                return DirectInviteRecoveryV3ReceiptPipelineResult.Absent
            DirectInviteRecoveryV3LoadOutcome.SessionAdoptionRequired ->
                return DirectInviteRecoveryV3ReceiptPipelineResult.SessionAdoptionRequired
            DirectInviteRecoveryV3LoadOutcome.GuardRejected ->
                return DirectInviteRecoveryV3ReceiptPipelineResult.GuardRejected
            DirectInviteRecoveryV3LoadOutcome.SecurityLocked ->
                return DirectInviteRecoveryV3ReceiptPipelineResult.SecurityLocked
            is DirectInviteRecoveryV3LoadOutcome.Loaded -> outcome.snapshot
        }
        if (!hasExactAuthority(expectedHandle)) return DirectInviteRecoveryV3ReceiptPipelineResult.GuardRejected
        if (!gates.current().canClaim) return DirectInviteRecoveryV3ReceiptPipelineResult.GateOff
        val candidate = DirectInviteRecoveryV3FreshCandidate.validate(
            snapshot = loaded,
            expectedHandle = expectedHandle,
            recordId = recordId,
            walletIdentity = walletIdentity,
        ) ?: return DirectInviteRecoveryV3ReceiptPipelineResult.Conflict
        val permit = DirectInviteRecoveryV3ReceiptCommittedPermitFactory.fromDurableRestart(
            candidate = candidate,
            verifier = verifier,
        ) ?: return DirectInviteRecoveryV3ReceiptPipelineResult.Conflict
        // The factory succeeding is not enough. The permit must also match the candidate it came
        // from, or the result is Conflict.
        if (!permit.matchesCommittedCandidate(candidate)) {
            return DirectInviteRecoveryV3ReceiptPipelineResult.Conflict
        }
        if (!hasExactAuthority(expectedHandle)) return DirectInviteRecoveryV3ReceiptPipelineResult.GuardRejected
        if (!gates.current().canClaim) return DirectInviteRecoveryV3ReceiptPipelineResult.GateOff
        return DirectInviteRecoveryV3ReceiptPipelineResult.Committed(permit)
    }

    // Expects a projection from prepare. The handle is read once here and compared after the
    // network call, so a wallet change during the await is detected.
    suspend fun executePrepared(
        projection: DirectInviteRecoveryV3ReceiptNetworkProjection,
    ): DirectInviteRecoveryV3ReceiptPipelineResult {
        // A projection the factory did not produce is refused as GuardRejected before any other
        // check.
        if (!projection.isFactoryProduced()) {
            return DirectInviteRecoveryV3ReceiptPipelineResult.GuardRejected
        }
        // A revision of zero or below, or an empty exact request, is Rejected without touching the
        // gate, the authority or the network. For example, revision 0 or a request of 0 bytes
        // stops here.
        if (
            projection.verificationAttemptRevision <= 0L ||
            projection.exactRequest().exactBytes().size == 0
        ) {
            return DirectInviteRecoveryV3ReceiptPipelineResult.Rejected
        }
        if (!gates.current().canClaim) return DirectInviteRecoveryV3ReceiptPipelineResult.GateOff
        val handle = authority.currentHandle()
        if (!projection.matches(handle)) return DirectInviteRecoveryV3ReceiptPipelineResult.GuardRejected
        // The observer runs before and after the network step. The AfterNetwork call also happens
        // when verifyExact throws anything other than cancellation, since that is caught and turned
        // into Retryable.
        awaitObserver.observe(DirectInviteRecoveryV3ReceiptAwaitObserver.Point.BeforeNetwork, projection)
        // Any failure of the network call other than cancellation is treated as retryable.
        val networkResult = try {
            // The CancellationException clause must stay before the Throwable clause. Cancellation
            // is itself a Throwable, and the catch-all would otherwise turn it into Retryable.
            network.verifyExact(projection)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            DirectInviteRecoveryV3ReceiptNetworkResult.Retryable
        }
        awaitObserver.observe(DirectInviteRecoveryV3ReceiptAwaitObserver.Point.AfterNetwork, projection)
        // This compares with the handle read before the network call, not with a fresh
        // expectation. It runs for every network result, so even a Retryable result becomes
        // GuardRejected if the wallet changed.
        if (authority.currentHandle() != handle) return DirectInviteRecoveryV3ReceiptPipelineResult.GuardRejected
        when (networkResult) {
            is DirectInviteRecoveryV3ReceiptNetworkResult.Verified -> {
                // The response must both authenticate for this projection and decode. The decoded
                // value is thrown away; only a null decode fails the check.
                val responseBytes = networkResult.exactResponseBytes()
                if (
                    !networkResult.isAuthenticatedFor(projection) ||
                    DirectInviteCodec.decodeReceiptVerifyResponse(responseBytes) == null
                ) {
                    return DirectInviteRecoveryV3ReceiptPipelineResult.Rejected
                }
                if (!gates.current().canClaim) return DirectInviteRecoveryV3ReceiptPipelineResult.GateOff
                val identity = authority.currentWalletIdentity()
                    ?: return DirectInviteRecoveryV3ReceiptPipelineResult.GuardRejected
                // handle comes from a nullable read, so the null check comes first. The wallet
                // identity's binding hash must then equal the hash carried by that same handle.
                if (handle == null || identity.walletBindingHash != handle.walletBindingHash) {
                    return DirectInviteRecoveryV3ReceiptPipelineResult.GuardRejected
                }
                // A null commit request is Rejected, not Conflict, because the failure comes from
                // the verified network data.
                val commitRequest = DirectInviteRecoveryV3AtomicReceiptCommitRequest.create(
                    expectedHandle = handle,
                    walletIdentity = identity,
                    projection = projection,
                    verified = networkResult,
                ) ?: return DirectInviteRecoveryV3ReceiptPipelineResult.Rejected
                // Every outcome except Committed maps one-to-one onto the pipeline result of the
                // same name.
                return when (
                    val commit = vault.commitFreshReceipt(
                        expectedHandle = handle,
                        request = commitRequest,
                    )
                ) {
                    is DirectInviteRecoveryV3AtomicReceiptCommitOutcome.Committed -> {
                        // The vault has already committed when these checks run. GuardRejected or
                        // GateOff here reports a later change of handle or gate; it does not undo
                        // the stored receipt.
                        if (authority.currentHandle() != handle) {
                            DirectInviteRecoveryV3ReceiptPipelineResult.GuardRejected
                        } else if (!gates.current().canClaim) {
                            DirectInviteRecoveryV3ReceiptPipelineResult.GateOff
                        } else if (
                            commit.receipt.exactRequestSha256 != projection.exactRequestSha256 ||
                            commit.receipt.exactResponseSha256 != networkResult.exactResponseSha256 ||
                            commit.receipt.observedOnlineAtMillis != networkResult.observedOnlineAtMillis
                        ) {
                            // The vault reported Committed, but the stored request hash, response
                            // hash or observed-online time differs from what this call sent and
                            // received. The stored receipt is therefore not treated as this call's
                            // result.
                            DirectInviteRecoveryV3ReceiptPipelineResult.Conflict
                        } else {
                            DirectInviteRecoveryV3ReceiptPipelineResult.Committed(commitReceipt = commit.receipt)
                        }
                    }
                    DirectInviteRecoveryV3AtomicReceiptCommitOutcome.Absent ->
                        DirectInviteRecoveryV3ReceiptPipelineResult.Absent
                    DirectInviteRecoveryV3AtomicReceiptCommitOutcome.Conflict ->
                        DirectInviteRecoveryV3ReceiptPipelineResult.Conflict
                    DirectInviteRecoveryV3AtomicReceiptCommitOutcome.GateOff ->
                        DirectInviteRecoveryV3ReceiptPipelineResult.GateOff
                    DirectInviteRecoveryV3AtomicReceiptCommitOutcome.GuardRejected ->
                        DirectInviteRecoveryV3ReceiptPipelineResult.GuardRejected
                    DirectInviteRecoveryV3AtomicReceiptCommitOutcome.SessionAdoptionRequired ->
                        DirectInviteRecoveryV3ReceiptPipelineResult.SessionAdoptionRequired
                    DirectInviteRecoveryV3AtomicReceiptCommitOutcome.SecurityLocked ->
                        DirectInviteRecoveryV3ReceiptPipelineResult.SecurityLocked
                }
            }
            // Results other than Verified pass through unchanged, with no vault access.
            DirectInviteRecoveryV3ReceiptNetworkResult.Retryable ->
                return DirectInviteRecoveryV3ReceiptPipelineResult.Retryable
            DirectInviteRecoveryV3ReceiptNetworkResult.Rejected ->
                return DirectInviteRecoveryV3ReceiptPipelineResult.Rejected
            DirectInviteRecoveryV3ReceiptNetworkResult.GateOff ->
                return DirectInviteRecoveryV3ReceiptPipelineResult.GateOff
        }
    }

    // Exactness means equality of handles through ActiveWalletGuardHandle's equals. A null current
    // handle never equals the non-null expected handle.
    private fun hasExactAuthority(expectedHandle: ActiveWalletGuardHandle): Boolean =
        authority.currentHandle() == expectedHandle
}
