/*
 * A lock-guarded state machine that allows at most one live wallet handle at a time and counts the
 * leases taken against it. Each activation first waits out any transition and drains the current
 * handle until its lease count reaches zero. It then draws a 32-byte nonce, derives a session
 * epoch hash and publishes a handle with the next generation number. Leases are bound to that
 * exact handle, and record classification and adoption check them against it under the same lock.
 * Closing a lease calls releaseLease, which wakes a waiting drain once the count hits zero.
 */
package com.alnemex.android.wallet

import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns wallet guards for the current process. It holds no durable state.
 */
class ActiveWalletGuardAuthority(
    private val nonceSource: WalletSessionNonceSource = SecureRandomWalletSessionNonceSource(),
    initialGeneration: Long = 0L,
) {
    /**
     * Activating and Draining are transient; every public method that may start a transition first
     * waits until neither is set.
     */
    enum class State {
        Inactive,
        Activating,
        Active,
        Draining,
    }

    data class Snapshot(
        val state: State,
        val handle: ActiveWalletGuardHandle?,
        val generationHighWater: Long,
        val activeLeaseCount: Long,
    )

    /**
     * The lock guards every mutable field below; stateChanged is signalled on each state change
     * and when the lease count drops to zero.
     */
    private val lock = ReentrantLock()
    private val stateChanged: Condition = lock.newCondition()
    private var state = State.Inactive
    private var liveHandle: ActiveWalletGuardHandle? = null
    /**
     * Last generation handed out; it only grows, so each activation gets a larger number. For
     * example, starting at 0, the first activation yields 1.
     */
    private var generationHighWater = initialGeneration
    /**
     * Leases granted and not yet released on the current handle; a drain blocks until this reaches
     * 0.
     */
    private var activeLeaseCount = 0L
    /**
     * Updated only when a handle is published and when a drain ends, so during Draining it still
     * shows the old handle while currentHandle() returns null.
     */
    private val mutableActiveHandle = MutableStateFlow<ActiveWalletGuardHandle?>(null)

    /** Currently active handle, or null while no authority is active. */
    internal val activeHandle: StateFlow<ActiveWalletGuardHandle?> =
        mutableActiveHandle.asStateFlow()

    init {
        require(initialGeneration >= 0L) { "Generation high-water must be non-negative" }
    }

    /**
     * Reuses the already-active process authority for [identity]/[walletRevision]; otherwise drains
     * any active authority and activates a new one.
     */
    fun ensureProcessActivation(
        identity: WalletGuardIdentity,
        walletRevision: Long,
    ): WalletGuardResult<ActiveWalletGuardHandle> = lock.withLock {
        // Zero and negative revisions are rejected before any waiting.
        if (walletRevision <= 0L)
            return@withLock WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidRevision)
        // Waiting here lets drainActiveLocked and the Inactive check in activateLocked see a
        // settled state.
        waitForTransitionLocked()
        val currentHandle = liveHandle
        // Only the binding hash and revision are compared; on a match the same handle is returned,
        // with no new nonce or generation.
        if (
            state == State.Active &&
            currentHandle != null &&
            currentHandle.walletBindingHash == identity.walletBindingHash &&
            currentHandle.walletRevision == walletRevision
        ) return@withLock WalletGuardResult.Allowed(currentHandle)
        // This is a no-op when Inactive; otherwise it blocks until every lease on the old handle
        // is closed.
        drainActiveLocked()
        activateLocked(identity, walletRevision)
    }

    /** Drains any active authority and activates a new process epoch. */
    fun activateFresh(
        identity: WalletGuardIdentity,
        walletRevision: Long,
    ): WalletGuardResult<ActiveWalletGuardHandle> = lock.withLock {
        if (walletRevision <= 0L)
            return@withLock WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidRevision)
        // Unlike ensureProcessActivation, this always replaces the handle, even an identical one,
        // so it yields a new epoch and generation.
        waitForTransitionLocked()
        drainActiveLocked()
        activateLocked(identity, walletRevision)
    }

    /** Atomically binds a caller's expected generation to the current active authority. */
    fun acquireLease(expectedHandle: ActiveWalletGuardHandle?): WalletGuardResult<ActiveWalletGuardLease> =
        lock.withLock {
            val current = liveHandle
            if (state != State.Active || current == null)
                return@withLock WalletGuardResult.GuardRejected(WalletGuardRejection.NoActiveAuthority)
            // Data-class equality compares all four fields, so any handle carrying the live values
            // counts as current.
            if (expectedHandle == null || expectedHandle != current)
                return@withLock WalletGuardResult.GuardRejected(WalletGuardRejection.StaleHandle)
            // The lease counter reuses the GenerationOverflow rejection.
            if (activeLeaseCount == Long.MAX_VALUE)
                return@withLock WalletGuardResult.GuardRejected(WalletGuardRejection.GenerationOverflow)
            activeLeaseCount += 1L
            WalletGuardResult.Allowed(
                ActiveWalletGuardLease(
                    walletBindingHash = current.walletBindingHash,
                    walletRevision = current.walletRevision,
                    walletSessionEpochHash = current.walletSessionEpochHash,
                    generation = current.generation,
                    authority = this,
                )
            )
        }

    /** Classifies only under the same authority lock held while activation/deactivation may close it. */
    fun classifyRecordGuards(
        lease: ActiveWalletGuardLease,
        walletBindingHash: String,
        walletRevision: Long,
        walletSessionEpochHash: String,
    ): WalletRecordGuardDecision = lock.withLock {
        // isLiveLeaseLocked requires Active, so during Draining even open leases are rejected
        // here.
        if (!isLiveLeaseLocked(lease)) return@withLock WalletRecordGuardDecision.GuardRejected
        when {
            // A different binding hash or revision rejects the record. Same identity but another
            // epoch hash means the record comes from an earlier session and must be adopted.
            walletBindingHash != lease.walletBindingHash ||
                walletRevision != lease.walletRevision -> WalletRecordGuardDecision.GuardRejected
            walletSessionEpochHash != lease.walletSessionEpochHash ->
                WalletRecordGuardDecision.SessionAdoptionRequired
            else -> WalletRecordGuardDecision.Matched
        }
    }

    /** Revalidates adoption against the current live authority under the same authority lock. */
    fun adoptionTarget(lease: ActiveWalletGuardLease): WalletGuardResult<ActiveWalletGuardHandle> =
        lock.withLock {
            if (!isLiveLeaseLocked(lease)) {
                return@withLock WalletGuardResult.GuardRejected(WalletGuardRejection.StaleHandle)
            }
            // All four fields were just matched against liveHandle, so this rebuilt handle equals
            // the live one.
            WalletGuardResult.Allowed(lease.toHandle())
        }

    /** Revokes only the current matching authority and waits for all active leases to drain. */
    fun deactivate(expectedHandle: ActiveWalletGuardHandle): WalletGuardResult<Unit> = lock.withLock {
        // Rejects unless the caller names exactly the live handle, so a stale holder cannot revoke
        // a newer activation.
        waitForTransitionLocked()
        val current = liveHandle
        if (state != State.Active || current == null)
            return@withLock WalletGuardResult.GuardRejected(WalletGuardRejection.NoActiveAuthority)
        if (current != expectedHandle)
            return@withLock WalletGuardResult.GuardRejected(WalletGuardRejection.StaleHandle)
        drainActiveLocked()
        WalletGuardResult.Allowed(Unit)
    }

    /**
     * Drains and revokes any active authority so it cannot be used for later record operations.
     */
    fun invalidateFailClosed() = lock.withLock {
        // No handle check: whatever is Active gets drained, and nothing happens when Inactive.
        waitForTransitionLocked()
        drainActiveLocked()
    }

    fun currentHandle(): ActiveWalletGuardHandle? = lock.withLock {
        // Returns null while Draining, even though liveHandle is still set.
        liveHandle?.takeIf { state == State.Active }
    }

    /** Test-only deterministic observation of mutable authority state. */
    internal fun snapshotForTesting(): Snapshot = lock.withLock {
        Snapshot(state, liveHandle, generationHighWater, activeLeaseCount)
    }

    /**
     * In-process-only assertion for operations that already hold [lease]: it validates the current
     * Active or same-owner Draining authority under the same lock used to activate/deactivate/drain.
     */
    internal fun validateHeldLeaseForInFlightOperation(lease: ActiveWalletGuardLease): Boolean = lock.withLock {
        // Unlike isLiveLeaseLocked, this accepts Draining and checks ownership by identity, so
        // leases held through a drain stay valid for in-flight work until closed.
        val current = liveHandle ?: return@withLock false
        lease.isOpenAndOwnedBy(this) &&
            activeLeaseCount > 0L &&
            (state == State.Active || state == State.Draining) &&
            lease.walletBindingHash == current.walletBindingHash &&
            lease.walletRevision == current.walletRevision &&
            lease.walletSessionEpochHash == current.walletSessionEpochHash &&
            lease.generation == current.generation
    }

    internal fun releaseLease(generation: Long) = lock.withLock {
        val current = liveHandle
        // A release is ignored when no handle is live, the count is zero, or its generation
        // differs from the live handle.
        if (activeLeaseCount > 0L && current?.generation == generation) {
            activeLeaseCount -= 1L
            // Wakes a drain waiting for the last lease.
            if (activeLeaseCount == 0L) stateChanged.signalAll()
        }
    }

    private fun activateLocked(
        identity: WalletGuardIdentity,
        walletRevision: Long,
    ): WalletGuardResult<ActiveWalletGuardHandle> {
        // Callers must drain first; otherwise check throws IllegalStateException.
        check(state == State.Inactive)
        // At Long.MAX_VALUE the next generation would overflow.
        if (generationHighWater == Long.MAX_VALUE)
            return WalletGuardResult.GuardRejected(WalletGuardRejection.GenerationOverflow)
        state = State.Activating
        // An exception from the nonce source is treated the same as a missing nonce.
        val nonce = try {
            nonceSource.nextNonce()
        } catch (e: Exception) {
            null
        }
        // Exactly 32 bytes are required. A wrong-size array is zeroed, the state returns to
        // Inactive and waiters are woken.
        if (nonce == null || nonce.size != 32) {
            nonce?.fill(0)
            state = State.Inactive
            liveHandle = null
            stateChanged.signalAll()
            return WalletGuardResult.GuardRejected(WalletGuardRejection.NonceUnavailable)
        }
        // The finally block zeroes the nonce whether derivation returned or threw.
        val epoch = try {
            WalletGuardIdentityCodec.deriveSessionEpochHash(
                identity.walletBindingHash,
                walletRevision,
                nonce,
            )
        } catch (e: Exception) {
            null
        } finally {
            nonce.fill(0)
        }
        // A thrown exception or any non-Allowed result ends in the same NonceUnavailable rejection
        // and Inactive state.
        val epochResult = epoch as? WalletGuardResult.Allowed
        val sessionEpochHash = epochResult?.value
        if (sessionEpochHash == null) {
            state = State.Inactive
            liveHandle = null
            stateChanged.signalAll()
            return WalletGuardResult.GuardRejected(WalletGuardRejection.NonceUnavailable)
        }
        // With a high-water of 4 this gives 5. The high-water is raised only here, so failed
        // activations use up no generation.
        val generation = generationHighWater + 1L
        val handle = ActiveWalletGuardHandle(
            walletBindingHash = identity.walletBindingHash,
            walletRevision = walletRevision,
            walletSessionEpochHash = sessionEpochHash,
            generation = generation,
        )
        generationHighWater = generation
        liveHandle = handle
        state = State.Active
        mutableActiveHandle.value = handle
        stateChanged.signalAll()
        return WalletGuardResult.Allowed(handle)
    }

    private fun drainActiveLocked() {
        // Only an Active handle is drained.
        if (state != State.Active) return
        state = State.Draining
        // awaitUninterruptibly releases the lock while waiting so releaseLease can run, and
        // interrupts do not end the wait; a thread that still holds an open lease on this handle
        // would wait here indefinitely.
        while (activeLeaseCount > 0L) stateChanged.awaitUninterruptibly()
        // The handle is cleared only after all leases are released, so
        // validateHeldLeaseForInFlightOperation and releaseLease keep matching it throughout
        // Draining.
        liveHandle = null
        state = State.Inactive
        mutableActiveHandle.value = null
        stateChanged.signalAll()
    }

    private fun waitForTransitionLocked() {
        // A loop, because a signal may come from an unrelated change or wake spuriously.
        while (state == State.Activating || state == State.Draining) {
            stateChanged.awaitUninterruptibly()
        }
    }

    private fun isLiveLeaseLocked(lease: ActiveWalletGuardLease): Boolean {
        val current = liveHandle ?: return false
        // Checks that the lease is open but not which authority owns it, then compares all four
        // handle fields.
        return state == State.Active &&
            lease.isOpen &&
            lease.walletBindingHash == current.walletBindingHash &&
            lease.walletRevision == current.walletRevision &&
            lease.walletSessionEpochHash == current.walletSessionEpochHash &&
            lease.generation == current.generation
    }
}
