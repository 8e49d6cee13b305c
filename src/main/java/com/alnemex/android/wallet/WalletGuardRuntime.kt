package com.alnemex.android.wallet

import com.alnemex.android.data.StoredWallet
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runtime composition for wallet identity, revision storage and
 * active-authority lifecycle.
 */
class WalletGuardRuntime(
    val authority: ActiveWalletGuardAuthority,
    val revisionLedger: WalletRevisionLedger,
    private val safetyPolicy: WalletGuardSafetyPolicy = GrowthWalletGuardSafetyPolicy()
) {
    private val lifecycleMutex = Mutex()
    private val safetyStateLock = Any()
    private var safetyWasEnabled = false

    /**
     * Runs [block] under lifecycle coordination and permanently marks safety as
     * enabled. Any failure invalidates the authority fail-closed.
     */
    suspend fun <T> withPassiveSafetyLifecycleTransition(block: suspend () -> T): T =
        withLifecycleCoordination {
            // The flag is latched before the block runs, so a failing block still leaves safety
            // permanently enabled.
            synchronized(safetyStateLock) { safetyWasEnabled = true }
            try {
                block()
            } catch (error: Throwable) {
                // Any Throwable, cancellation included, invalidates the authority before being
                // rethrown.
                authority.invalidateFailClosed()
                throw error
            }
        }

    /**
     * Runs [block] under lifecycle coordination after marking safety as enabled.
     * Exceptions are passed on without invalidating the authority.
     */
    internal suspend fun <T> withPinnedWalletOperation(block: suspend () -> T): T =
        withLifecycleCoordination {
            synchronized(safetyStateLock) { safetyWasEnabled = true }
            block()
        }

    /**
     * Uses the legacy transition until safety has ever been enabled; after that
     * the current policy selects the guarded or legacy path and is observed
     * again once the transition ends.
     */
    suspend fun <T> withSafetyLifecycleTransition(
        legacyTransition: suspend () -> T,
        guardedTransition: suspend () -> T
    ): T {
        // The policy is read before taking the lock so a rollout seen at entry latches the enabled
        // flag even if the policy flips while this call waits.
        val rolloutObservedAtEntry = currentSafetyPolicyEnabled()
        synchronized(safetyStateLock) {
            if (rolloutObservedAtEntry) safetyWasEnabled = true
        }
        return withLifecycleCoordination {
            // Until safety has ever been enabled, the legacy path runs without consulting the
            // policy again; once set, the flag never returns to false.
            if (!synchronized(safetyStateLock) { safetyWasEnabled }) {
                return@withLifecycleCoordination legacyTransition()
            }

            val guardedPath = observeSafetyUnderLifecycleLock()
            val operation = if (guardedPath) guardedTransition else legacyTransition
            try {
                operation()
            } finally {
                // Re-observing in finally means a policy turned off during the operation still
                // invalidates the authority, even when the operation threw.
                observeSafetyUnderLifecycleLock()
            }
        }
    }

    /**
     * Serializes lifecycle work on [lifecycleMutex]. A coroutine whose context
     * already owns this runtime runs [block] directly instead of locking again.
     */
    private suspend fun <T> withLifecycleCoordination(block: suspend () -> T): T {
        val current = coroutineContext[WalletLifecycleCoordinationContext.Key]
        // Mutex is not reentrant, so a nested call from a coroutine already holding this runtime's
        // lock would deadlock; the context marker lets it run inline instead.
        if (current?.owns(this) == true) return block()

        lifecycleMutex.withLock {
            // Owners from an outer runtime are kept, so nesting runtime A inside B inside A still
            // skips relocking A.
            val owners = (current?.owners ?: emptySet()) + this
            return withContext(WalletLifecycleCoordinationContext(owners)) {
                block()
            }
        }
    }

    private fun observeSafetyUnderLifecycleLock(): Boolean {
        val enabled = currentSafetyPolicyEnabled()
        val permanentInvalidationRequired = synchronized(safetyStateLock) {
            if (enabled) safetyWasEnabled = true
            safetyWasEnabled && !enabled
        }
        if (permanentInvalidationRequired) {
            // The policy is off after having been enabled: invalidate the
            // authority fail-closed. The enabled flag is never reset.
            authority.invalidateFailClosed()
        }
        return enabled
    }

    /**
     * Any exception from the policy counts as disabled; after safety was enabled, that makes the
     * next observation invalidate the authority.
     */
    private fun currentSafetyPolicyEnabled(): Boolean =
        runCatching { safetyPolicy.isEnabled }
            .getOrDefault(false)

    /** Safety policy state for direct chat; a failing policy counts as disabled. */
    internal fun isSafetyPolicyEnabledForDirectChat(): Boolean = currentSafetyPolicyEnabled()

    fun prepareNewWalletRevision(
        network: String,
        address: String,
        publicKeyHex: String,
        nowMillis: Long
    ): WalletGuardResult<PreparedWalletRevision> {
        val identity = when (val derived = WalletGuardIdentityCodec.derive(network, address, publicKeyHex)) {
            is WalletGuardResult.Allowed -> derived.value
            is WalletGuardResult.GuardRejected -> return derived
        }
        // Unlike prepareExistingWallet, a rejection here is returned without invalidating the
        // authority.
        return when (val allocated = revisionLedger.allocateNew(identity.walletBindingHash, nowMillis)) {
            is WalletGuardResult.Allowed -> WalletGuardResult.Allowed(
                PreparedWalletRevision(identity, allocated.value)
            )
            is WalletGuardResult.GuardRejected -> allocated
        }
    }

    fun ensureExistingWallet(
        wallet: StoredWallet
    ): WalletGuardResult<ActiveWalletGuardHandle> {
        val prepared = prepareExistingWallet(wallet)
        return when (prepared) {
            is WalletGuardResult.Allowed -> failClosedIfRejected(
                authority.ensureProcessActivation(
                    prepared.value.identity,
                    prepared.value.walletRevision
                )
            )
            is WalletGuardResult.GuardRejected -> failClosedIfRejected(prepared)
        }
    }

    /**
     * Activates a fresh authority for an already-persisted wallet using the
     * revision preserved by the ledger.
     */
    fun activateExistingWalletFresh(
        wallet: StoredWallet
    ): WalletGuardResult<ActiveWalletGuardHandle> {
        val prepared = prepareExistingWallet(wallet)
        return when (prepared) {
            is WalletGuardResult.Allowed -> failClosedIfRejected(
                authority.activateFresh(
                    prepared.value.identity,
                    prepared.value.walletRevision
                )
            )
            is WalletGuardResult.GuardRejected -> failClosedIfRejected(prepared)
        }
    }

    /**
     * Activates only a revision that matches this exact wallet: its creation
     * time must equal the prepared revision and its identity must match.
     */
    fun activatePreparedWalletFresh(
        wallet: StoredWallet,
        prepared: PreparedWalletRevision
    ): WalletGuardResult<ActiveWalletGuardHandle> {
        // The revision must equal the wallet's creation time and the rederived identity must
        // match; any mismatch invalidates the authority rather than activating a revision for
        // another wallet.
        return if (
            wallet.createdAtMillis == prepared.walletRevision &&
            WalletGuardIdentityCodec.derive(wallet) == WalletGuardResult.Allowed(prepared.identity)
        ) {
            failClosedIfRejected(authority.activateFresh(prepared.identity, prepared.walletRevision))
        } else {
            authority.invalidateFailClosed()
            WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
        }
    }

    /** Revokes exactly the accepted handle for the supplied persisted wallet. */
    fun deactivateForWallet(wallet: StoredWallet): WalletGuardResult<Unit> {
        val currentIdentity = when (val derived = WalletGuardIdentityCodec.derive(wallet)) {
            is WalletGuardResult.Allowed -> derived.value
            is WalletGuardResult.GuardRejected -> {
                // Without an identity no handle can be selected, so the
                // authority is invalidated before surfacing the rejection.
                authority.invalidateFailClosed()
                return derived
            }
        }
        val current = authority.currentHandle()
            ?: run {
                authority.invalidateFailClosed()
                return WalletGuardResult.GuardRejected(WalletGuardRejection.NoActiveAuthority)
            }
        // A handle for the same binding hash but a different revision is treated as stale, so an
        // older activation of this wallet cannot be revoked in its place.
        if (
            current.walletBindingHash != currentIdentity.walletBindingHash ||
            current.walletRevision != wallet.createdAtMillis
        ) {
            authority.invalidateFailClosed()
            return WalletGuardResult.GuardRejected(WalletGuardRejection.StaleHandle)
        }

        return failClosedIfRejected(authority.deactivate(current))
    }

    /**
     * After a persisted session logout with no active authority, only the
     * wallet's revision is prepared; otherwise the current handle for the
     * wallet is deactivated.
     */
    fun deactivateForWalletReplacement(
        wallet: StoredWallet,
        persistedSessionLoggedOut: Boolean
    ): WalletGuardResult<Unit> {
        // With the session logged out and no handle, there is nothing to deactivate; the wallet is
        // still validated and its revision preserved, and a rejection there invalidates the
        // authority.
        if (persistedSessionLoggedOut && authority.currentHandle() == null) {
            return when (val prepared = prepareExistingWallet(wallet)) {
                is WalletGuardResult.Allowed -> WalletGuardResult.Allowed(Unit)
                is WalletGuardResult.GuardRejected -> prepared
            }
        }
        return deactivateForWallet(wallet)
    }

    fun prepareExistingWallet(
        wallet: StoredWallet
    ): WalletGuardResult<PreparedWalletRevision> {
        val identity = when (val derived = WalletGuardIdentityCodec.derive(wallet)) {
            is WalletGuardResult.Allowed -> derived.value
            is WalletGuardResult.GuardRejected -> return failClosedIfRejected(derived)
        }
        return when (val allocated = revisionLedger.preserveExisting(
            identity.walletBindingHash,
            wallet.createdAtMillis
        )) {
            is WalletGuardResult.Allowed -> WalletGuardResult.Allowed(
                PreparedWalletRevision(identity, allocated.value)
            )
            is WalletGuardResult.GuardRejected -> failClosedIfRejected(allocated)
        }
    }

    /**
     * Every rejection routed through here invalidates the authority; the result itself is returned
     * unchanged.
     */
    private fun <T> failClosedIfRejected(
        result: WalletGuardResult<T>
    ): WalletGuardResult<T> {
        if (result is WalletGuardResult.GuardRejected) {
            authority.invalidateFailClosed()
        }
        return result
    }
}
