/*
 * Decides whether the install referrer carries a direct invite and records that decision for the
 * install. A consume call runs under a shared mutex. It checks the trigger and gate, then consults
 * the persisted state. If nothing is stored yet, it reads the referrer with a timeout, re-checks
 * the gate and parses the referrer. A direct invite is matched against or ingested into the
 * pending invite store and then recorded as pending in the state store; any other result is marked
 * as no invite. Later, markCompleted moves the state to completed and clears the matching pending
 * invite.
 */
package com.alnemex.android.growth

import android.content.Context

import com.alnemex.android.config.AlneMexRuntimeBuildConfig

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * serverClaimGateEnabled is a function, so each gate check reads its current value rather than one
 * fixed at construction.
 */
internal class GrowthDirectInstallReferrerCoordinator(
    private val buildInviteEnabled: Boolean,
    private val gateProvider: GrowthGateSnapshotProvider,
    private val serverClaimGateEnabled: () -> Boolean,
    private val pendingStore: GrowthPendingInviteStore,
    private val stateStore: GrowthDirectInstallReferrerStateStore,
    private val reader: GrowthInstallReferrerReader,
    private val readTimeoutMillis: Long = defaultReadTimeoutMillis,
) {
    /**
     * The mutex is held for the whole call, including a referrer read of up to readTimeoutMillis,
     * so a concurrent consume waits until this one returns.
     */
    suspend fun consume(
        trigger: GrowthDirectInstallReferrerTrigger,
    ): GrowthDirectInstallReferrerOutcome = operationMutex.withLock {
        // Triggers outside the allowed set return GateOff without touching any store or the
        // reader.
        if (trigger !in GrowthDirectInstallReferrerConsumptionPolicy.allowedTriggers) {
            return@withLock GrowthDirectInstallReferrerOutcome.GateOff
        }
        if (!canConsumeNow()) return@withLock GrowthDirectInstallReferrerOutcome.GateOff

        // Only Absent goes on to read the referrer; Present means an earlier call already decided,
        // and Unavailable returns without reading.
        when (val state = stateStore.load()) {
            is GrowthDirectInstallReferrerStoredState.Present -> {
                cleanupHandledPending(state.value)
                return@withLock GrowthDirectInstallReferrerOutcome.AlreadyHandled
            }

            GrowthDirectInstallReferrerStoredState.Unavailable -> {
                return@withLock GrowthDirectInstallReferrerOutcome.Unavailable
            }

            GrowthDirectInstallReferrerStoredState.Absent -> Unit
        }

        // A read that exceeds the timeout (2,500 ms by default) yields null and is treated as
        // retryable, so nothing is persisted and a later trigger can try again.
        val read = withTimeoutOrNull(readTimeoutMillis) {
            reader.readOnce()
        } ?: GrowthInstallReferrerReadResult.RetryableUnavailable
        // The gate may have changed while the read was suspended, so it is checked again before
        // anything is written.
        if (!canConsumeNow()) return@withLock GrowthDirectInstallReferrerOutcome.GateOff

        return@withLock when (read) {
            GrowthInstallReferrerReadResult.RetryableUnavailable ->
                GrowthDirectInstallReferrerOutcome.Unavailable
            // A final read failure is stored as no invite; if that write fails, Unavailable is
            // returned and the state stays unwritten.
            GrowthInstallReferrerReadResult.FinalUnavailable -> when (stateStore.markNoInvite()) {
                GrowthDirectInstallReferrerStateMutation.Applied,
                GrowthDirectInstallReferrerStateMutation.AlreadyMatching ->
                    GrowthDirectInstallReferrerOutcome.HandledWithoutInvite
                else -> GrowthDirectInstallReferrerOutcome.Unavailable
            }
            is GrowthInstallReferrerReadResult.Available -> {
                // Every parse result other than DirectInvite falls to the else branch and is
                // stored as no invite.
                when (val parsed = GrowthDirectInstallReferrerParser.parse(read.rawReferrer)) {
                    is GrowthDirectInstallReferrerParseResult.DirectInvite -> {
                        // One timestamp is shared by the pending load and ingestion.
                        val now = System.currentTimeMillis()
                        var pending = pendingStore.load(nowMillis = now)
                        // A pending invite for a different slug already exists, so this referrer
                        // invite is not applied and nothing is written to the state store.
                        if (pending != null && pending.opaqueSlug != parsed.link.opaqueSlug) {
                            return@withLock GrowthDirectInstallReferrerOutcome.Deferred
                        }
                        // One snapshot feeds both this gate check and ingestion, so both see the
                        // same gate values.
                        val snapshot = gateProvider.currentSnapshot()
                        if (!canConsumeNow(snapshot)) return@withLock GrowthDirectInstallReferrerOutcome.GateOff
                        if (pending == null) {
                            // Ingestion runs only when no pending invite exists; the lambda gives
                            // the ingestor a gate check that takes a fresh snapshot each time it
                            // is called.
                            pending = GrowthPendingInviteIngestor(pendingStore).ingest(
                                parsed.link,
                                snapshot,
                                now,
                            ) { canConsumeNow() }
                        }
                        // A null ingestion result means no pending invite is available to record.
                        pending ?: return@withLock GrowthDirectInstallReferrerOutcome.Unavailable
                        // An existing pending invite with the same slug, or a newly ingested one,
                        // is recorded here; Conflict maps to Deferred.
                        when (stateStore.recordPending(pending)) {
                            GrowthDirectInstallReferrerStateMutation.Applied,
                            GrowthDirectInstallReferrerStateMutation.AlreadyMatching ->
                                GrowthDirectInstallReferrerOutcome.PendingStored
                            GrowthDirectInstallReferrerStateMutation.Conflict ->
                                GrowthDirectInstallReferrerOutcome.Deferred
                            GrowthDirectInstallReferrerStateMutation.Unavailable ->
                                GrowthDirectInstallReferrerOutcome.Unavailable
                        }
                    }
                    else -> when (stateStore.markNoInvite()) {
                        GrowthDirectInstallReferrerStateMutation.Applied,
                        GrowthDirectInstallReferrerStateMutation.AlreadyMatching ->
                            GrowthDirectInstallReferrerOutcome.HandledWithoutInvite
                        else -> GrowthDirectInstallReferrerOutcome.Unavailable
                    }
                }
            }
        }
    }

    /**
     * The pending invite is cleared only after the state store reports Applied or AlreadyMatching,
     * so a failed write leaves it in place.
     */
    fun markCompleted(pending: GrowthPendingInvite): GrowthDirectInstallReferrerStateMutation {
        val mutation = stateStore.markCompleted(pending)
        if (
            mutation == GrowthDirectInstallReferrerStateMutation.Applied ||
            mutation == GrowthDirectInstallReferrerStateMutation.AlreadyMatching
        ) {
            pendingStore.clearIfMatches(pending, GrowthPendingInviteClearReason.Claimed)
        }
        return mutation
    }

    /**
     * Clears a pending invite left behind after completion. It compares the SHA-256 of the pending
     * slug with the stored hash. States that are not Completed, a missing hash, or no pending
     * invite return without change.
     */
    private fun cleanupHandledPending(state: GrowthDirectInstallReferrerState) {
        if (state.stage != GrowthDirectInstallReferrerStage.Completed) return
        val slug = state.slugSha256 ?: return
        val pending = pendingStore.load(nowMillis = System.currentTimeMillis()) ?: return
        val pendingHash = GrowthDirectInstallReferrerStateCodec.slugSha256(pending.opaqueSlug)
        if (pendingHash == slug) {
            pendingStore.clearIfMatches(pending, GrowthPendingInviteClearReason.Claimed)
        }
    }

    /**
     * The default argument takes a new snapshot on each call; callers that already hold a snapshot
     * pass it in so the check matches what they use next.
     */
    private fun canConsumeNow(
        snapshot: GrowthGateSnapshot = gateProvider.currentSnapshot(),
    ): Boolean = GrowthDirectInstallReferrerConsumptionPolicy.canConsume(
        buildInviteEnabled = buildInviteEnabled,
        snapshot = snapshot,
        serverClaimGateEnabled = serverClaimGateEnabled(),
    )

    companion object {
        // Upper bound for one referrer read before consume treats it as retryable.
        const val defaultReadTimeoutMillis: Long = 2_500L

        // Shared by all instances so only one consumption runs at a time.
        private val operationMutex = Mutex()

        // Both the state store and the reader receive the application context. The server claim
        // gate is queried from its provider on every gate check.
        fun create(
            context: Context,
            gateProvider: GrowthGateSnapshotProvider,
            pendingStore: GrowthPendingInviteStore,
        ): GrowthDirectInstallReferrerCoordinator = GrowthDirectInstallReferrerCoordinator(
            buildInviteEnabled = AlneMexRuntimeBuildConfig.inviteEnabled,
            gateProvider = gateProvider,
            serverClaimGateEnabled = {
                DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim
            },
            pendingStore = pendingStore,
            stateStore = GrowthDirectInstallReferrerStateStore(context.applicationContext),
            reader = GooglePlayGrowthInstallReferrerReader(context.applicationContext),
        )
    }
}
